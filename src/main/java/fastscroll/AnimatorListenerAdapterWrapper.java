/*
 * Adapts ScrollCallbacks to a ScrollAnimator. onShow calls show and onHide calls hide, while both
 * start callbacks do nothing.
 */
package fastscroll;

public class AnimatorListenerAdapterWrapper implements ScrollCallbacks {
    private final ScrollAnimator scrollAnimator;

    public AnimatorListenerAdapterWrapper(ScrollAnimator scrollAnimator) {
        this.scrollAnimator = scrollAnimator;
    }

    @Override
    public void onShowStart () {

    }

    @Override
    public void onShow () {
        scrollAnimator.show();
    }

    @Override
    public void onHideStart () {

    }

    @Override
    public void onHide () {
        scrollAnimator.hide();
    }
}
