/*
 * Stand-in for the share helper the app imports as w3.ShareChooser: builds an ACTION_SEND intent
 * for a stream (with read permission granted) and shows the system share chooser, for a result
 * with the given request code.
 */
package w3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareChooser {
    private final Activity activity;
    private final String type;
    private final Uri stream;
    private final String title;
    private final int requestCode;

    private ShareChooser(Builder b) {
        activity = b.activity;
        type = b.type;
        stream = b.stream;
        title = b.title;
        requestCode = b.requestCode;
    }

    public static class Builder {
        private final Activity activity;
        private String type = "*/*";
        private Uri stream;
        private String title;
        private int requestCode = -1;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setStream(Uri stream) {
            this.stream = stream;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ShareChooser build() {
            return new ShareChooser(this);
        }
    }

    public void show() {
        if (activity == null || stream == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, stream);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (requestCode >= 0) {
            activity.startActivityForResult(chooser, requestCode);
        } else {
            activity.startActivity(chooser);
        }
    }
}
