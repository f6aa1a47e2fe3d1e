/*
 * Stores extra key data for a device, identified by Serialnumber and Desc and carrying a Conntext
 * payload. The static helpers look up an entry in an array and build a replacement array with one
 * entry inserted or swapped. It is Parcelable for passing between Android components, Serializable
 * for Java serialization, and toString produces JSON-shaped text.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class Device_extend  implements Serializable, Parcelable {
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 953220991476230173L;

	public String Serialnumber;
	public String _id;
	public String Conntext;
	public String Desc;

	public static Device_extend findDevice_extend(Device_extend[] extendDevice ,String serIal ,String desc)
	{
		// A null array, or an empty serial or desc, returns null without scanning.
		if(extendDevice ==null || TextUtils.isEmpty(serIal) ||TextUtils.isEmpty(desc))
			return null;
		for (Device_extend d: extendDevice)
		{
			if(serIal.equals(d.Serialnumber)&& desc.equals(d.Desc))
				return d;
		}
		return null;
	}
	/**
	 * 直接返回一个Device_extend[] 新数组
	 */
	public static Device_extend[] updateDevice_extend(Device_extend[] extendDevice ,Device_extend newOrUpdate)
	{
		// A null newOrUpdate returns null rather than the old array.
		if(newOrUpdate !=null){
            // LinkedHashSet keeps insertion order, so the new entry is always first and the
            // survivors keep their relative order. Duplicates are collapsed by object identity,
            // because equals is not overridden.
            Set<Device_extend> sets = new LinkedHashSet<Device_extend>();
            sets.add(newOrUpdate);
            if(extendDevice !=null){
                for (Device_extend e:extendDevice) {
                    // Drops any old entry with the same Serialnumber and Desc as the new one,
                    // which makes this an update. newOrUpdate's Serialnumber and Desc must be
                    // non-null. For example, old entries [A(s1,d1), B(s1,d2)] with new N(s1,d1)
                    // give [N, B].
                    if(!(newOrUpdate.Serialnumber.equals(e.Serialnumber) && newOrUpdate.Desc.equals(e.Desc)))
                        sets.add(e);
                }
            }
            Device_extend[] r = sets.toArray(new Device_extend[sets.size()]);
            return r;
        }
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in Device_extend(Parcel) must match this write order.
		dest.writeString(this.Serialnumber);
		dest.writeString(this._id);
		dest.writeString(this.Conntext);
		dest.writeString(this.Desc);
	}

	protected Device_extend(Parcel in) {
		this.Serialnumber = in.readString();
		this._id = in.readString();
		this.Conntext = in.readString();
		this.Desc = in.readString();
	}

	public static final Parcelable.Creator<Device_extend> CREATOR = new Parcelable.Creator<Device_extend>() {
		@Override
		public Device_extend createFromParcel(Parcel source) {
			return new Device_extend(source);
		}

		@Override
		public Device_extend[] newArray(int size) {
			return new Device_extend[size];
		}
	};

	public String getConntext() {
		return Conntext;
	}

	public String getDesc() {
		return Desc;
	}

	public String getSerialnumber() {
		return Serialnumber;
	}

	public String get_id() {
		return _id;
	}

	public void setConntext(String conntext) {
		Conntext = conntext;
	}

	public void setDesc(String desc) {
		Desc = desc;
	}

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	@Override
	public String toString() {
		// Values are inserted as-is with no escaping. A null field appears as the text null inside
		// quotes.
		String fmt = "{\"_id\":\"%s\",\"Serialnumber\":\"%s\",\"Conntext\":\"%s\",\"Desc\":\"%s\"}";
		String rest = String.format(fmt, _id, Serialnumber, Conntext, Desc);
		return  rest;
	}
	public Device_extend() {
	}
}
