/*
 * Adds or edits one row of the watch's phone book for ContactsActivity. The intent carries the
 * PhoneBookBean and the row Position (-1 adds). Save and delete send the changed phone book to the
 * watch (SHX520SetPhoneBook_V2, as ContactsActivity.savePhoneNumber does for row 2); once it is
 * accepted, save returns a Contact with the typed name and number (keeping the row's icons) and the
 * same Position, delete returns the Position without a Contact, and ContactsActivity merges the
 * result into its list.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.gson.Gson
import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Contact
import com.jalvifen.zenvafen3.entity.PhoneBookBean

class EditContactActivity : BaseActivity() {

    private var position = -1
    private var contact: Contact? = null
    private var phoneBookBean: PhoneBookBean? = null

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(if (position == -1) R.string.edit_contact_add_title else R.string.edit_contact_edit_title)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        position = intent.getIntExtra("Position", -1)
        phoneBookBean = intent.getParcelableExtra<Parcelable>("PhoneBookBean") as? PhoneBookBean
        if (position >= 0) {
            contact = phoneBookBean?.contactList?.getOrNull(position)
        }
        setContentView(R.layout.activity_edit_contact)
        setupToolbar()

        val nameView = findViewById<EditText>(R.id.et_contact_name)
        val numberView = findViewById<EditText>(R.id.et_contact_number)
        contact?.let {
            nameView.setText(it.name ?: it.Name ?: "")
            numberView.setText(it.number ?: it.PL ?: "")
        }

        findViewById<Button>(R.id.btn_contact_save).setOnClickListener {
            val name = nameView.text.toString().trim()
            val number = numberView.text.toString().trim()
            if (name.isEmpty() || number.isEmpty()) {
                showSimpleDialogTips(R.string.string_common_tips_title, R.string.edit_contact_empty_tips,
                    R.string.string_alert_dialog_got_it)
                return@setOnClickListener
            }
            val result = Contact(name, number, contact?.icon ?: "", contact?.icon2 ?: "")
            upload(result, Intent()
                .putExtra("Position", position)
                .putExtra("Contact", result as Parcelable))
        }

        findViewById<Button>(R.id.btn_contact_delete).run {
            visibility = if (position >= 0) View.VISIBLE else View.GONE
            setOnClickListener { upload(null, Intent().putExtra("Position", position)) }
        }
    }

    /** Sends the phone book with [changed] in the row (null deletes it), then hands [result] back. */
    private fun upload(changed: Contact?, result: Intent) {
        val bean = phoneBookBean ?: return
        val original = bean.contactList
        val list = bean.contactList.toMutableList()
        when {
            changed != null && position in list.indices -> list[position] = changed
            changed != null -> list.add(changed)
            position > 1 && position in list.indices -> list.removeAt(position)
            position in list.indices -> list[position].clear()
        }
        bean.contactList = list
        accessDeviceWithUserPermissionCheck(
            showLoading = true,
            call = ZenvafenApi.setPhoneBookV2520.api.withBody("{\"entity\":" + Gson().toJson(bean) + "}"),
            callback = object : ZenvafenApi.ResultCallback<String>() {
                override fun onSuccess(call: ApiCall, data: ZenvafenApi.ApiResponse<String>?) {
                    dismissLoading()
                    if (isValidResponse(data)) {
                        setResult(Activity.RESULT_OK, result)
                        finish()
                    } else {
                        onError(call, null)
                    }
                }

                override fun onError(call: ApiCall, throwable: Throwable?) {
                    super.onError(call, throwable)
                    runOnUiThread {
                        bean.contactList = original
                        dismissLoading()
                        showSimpleDialogTips(R.string.string_common_waring_title, R.string.string_edit_failed_content,
                            R.string.string_common_confirm)
                    }
                }
            })
    }
}
