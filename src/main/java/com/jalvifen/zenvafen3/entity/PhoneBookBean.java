/*
 * Keeps a phone book as parallel string arrays, where entry i of PL, Name, Icon and Icon2 together
 * form one contact. getContact and getContactList turn the arrays into Contact objects.
 * setContactList rebuilds all four arrays from such a list, so getContactList can rewrite the
 * bean's own arrays. The usable length is always that of the shortest of PL, Name and Icon, and
 * Icon2 is only read for the first two entries.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneBookBean implements Serializable,Parcelable {

    private String _id;
    private String[] PL;
    private String[] Name;
    private String[] Icon;
    private String[] Icon2;

    /**
     * Returns null when any of the three main arrays is missing or when index falls outside the
     * shortest one; with arrays of 3, 5 and 4 entries, index 3 already gives null.
     */
    public Contact getContact(int index) {
        if (index < 0 ||
                PL == null ||
                Name == null ||
                Icon == null ||
                index >= Math.min(Math.min(Icon.length, Name.length), PL.length)) {
            return null;
        }
        String icon2 = null;
        // Icon2 is read only for index 0 or 1 and only when it is long enough; otherwise the
        // contact's icon2 stays null rather than empty.
        if (index <= 1 && Icon2 != null && index < Icon2.length) {
            icon2 = Icon2[index];
        }
        return new Contact(TextUtils.isEmpty(Name[index]) ? "" : Name[index],
                TextUtils.isEmpty(PL[index]) ? "" : PL[index],
                TextUtils.isEmpty(Icon[index]) ? "" : Icon[index], icon2);
    }

    public List<Contact> getContactList() {
        List<Contact> contactList = new ArrayList<>();
        // With no data, the bean is reset to three blank contacts, and setContactList replaces the
        // arrays so later reads see three empty strings.
        if (PL == null ||
                Name == null ||
                Icon == null) {
            contactList.add(0,new Contact("", "", "", ""));
            contactList.add(0,new Contact("", "", "", ""));
            contactList.add(0,new Contact("", "", "", ""));
            setContactList(contactList);
            return contactList;
        }
        int len = Math.min(Math.min(Icon.length, Name.length), PL.length);
        for (int i = 0; i < len; i++) {
            // Any exception while building an entry ends the loop, and the contacts built before
            // it are kept.
            try {
                Contact contact = new Contact();
                contact.name = TextUtils.isEmpty(Name[i]) ? "" : Name[i];
                contact.icon = TextUtils.isEmpty(Icon[i]) ? "" : Icon[i];
                if (i <= 1 && Icon2 != null && i < Icon2.length) {
                    contact.icon2 = TextUtils.isEmpty(Icon2[i]) ? "" : Icon2[i];
                }
                contact.number = TextUtils.isEmpty(PL[i]) ? "" : PL[i];
                // The capitalised Contact fields get the same values as the lower-case ones.
                contact.PL = contact.number;
                contact.Name = contact.name;
                contact.Icon = contact.icon;
                contact.Icon2 = contact.icon2;
                contactList.add(contact);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        if (contactList.isEmpty()) {
            contactList.add(new Contact("", "", "", ""));
            contactList.add(new Contact("", "", "", ""));
            contactList.add(new Contact("", "", "", ""));
            setContactList(contactList);
        } else if (contactList.size()<3){
            // Blanks are appended until there are three, so the real contacts keep their places.
            while (contactList.size() < 3) {
                contactList.add(new Contact("", "", "", ""));
            }
            setContactList(contactList);
        }

        return contactList;
    }

    public String[] getIcon() {
        return Icon;
    }

    public String[] getName() {
        return Name;
    }

    public String[] getPL() {
        return PL;
    }

    public String get_id() {
        return _id;
    }

    /**
     * Reallocates all four arrays to the list's size and fills them from the contacts, turning
     * null or empty values into empty strings; a null list throws.
     */
    public void setContactList(List<Contact> contactList) {
        int size = contactList.size();
        Icon = new String[size];
        Name = new String[size];
        PL = new String[size];
        Icon2 = new String[size];
        for (int i = 0; i < size; i++) {
            Contact contact = contactList.get(i);
            // Where a lower-case field is empty but its capitalised twin is set, the value is
            // copied into the lower-case field, so the passed Contact objects are changed too.
            if (TextUtils.isEmpty(contact.number) && !TextUtils.isEmpty(contact.PL)) {
                contact.number = contact.PL;
            }

            if (TextUtils.isEmpty(contact.name) && !TextUtils.isEmpty(contact.Name)) {
                contact.name = contact.Name;
            }

            if (TextUtils.isEmpty(contact.icon) && !TextUtils.isEmpty(contact.Icon)) {
                contact.icon = contact.Icon;
            }
            if (TextUtils.isEmpty(contact.icon2) && !TextUtils.isEmpty(contact.Icon2)) {
                contact.icon2 = contact.Icon2;
            }
            Name[i] = TextUtils.isEmpty(contact.name) ? "" : contact.name;
            Icon[i] = TextUtils.isEmpty(contact.icon) ? "" : contact.icon;
            PL[i] = TextUtils.isEmpty(contact.number) ? "" : contact.number;
            Icon2[i] = TextUtils.isEmpty(contact.icon2) ? "" : contact.icon2;

        }
    }

    /**
     * These setters swap single arrays, so the lengths can differ; the readers then use the
     * shortest of PL, Name and Icon.
     */
    public void setIcon(String[] icon) {
        Icon = icon;
    }

    public void setName(String[] name) {
        Name = name;
    }

    public void setPL(String[] PL) {
        this.PL = PL;
    }



    public void set_id(String _id) {
        this._id = _id;
    }

    @Override
    public String toString() {
        return "PhoneBookBean{" +
                "_id='" + _id + '\'' +
                ", PL=" + Arrays.toString(PL) +
                ", Name=" + Arrays.toString(Name) +
                ", Icon=" + Arrays.toString(Icon) +
                ", Icon2=" + Arrays.toString(Icon2) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back in this exact order, and a null array comes back as
        // null.
        dest.writeString(this._id);
        dest.writeStringArray(this.PL);
        dest.writeStringArray(this.Name);
        dest.writeStringArray(this.Icon);
        dest.writeStringArray(this.Icon2);
    }

    public PhoneBookBean() {
    }

    protected PhoneBookBean(Parcel in) {
        this._id = in.readString();
        this.PL = in.createStringArray();
        this.Name = in.createStringArray();
        this.Icon = in.createStringArray();
        this.Icon2 = in.createStringArray();
    }

    public static final Parcelable.Creator<PhoneBookBean> CREATOR = new Parcelable.Creator<PhoneBookBean>() {
        @Override
        public PhoneBookBean createFromParcel(Parcel source) {
            return new PhoneBookBean(source);
        }

        @Override
        public PhoneBookBean[] newArray(int size) {
            return new PhoneBookBean[size];
        }
    };
}
