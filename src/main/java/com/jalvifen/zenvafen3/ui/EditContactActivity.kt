/*
 * Adds or edits one row of the watch's phone book for ContactsActivity. The intent carries the
 * PhoneBookBean and the row Position (-1 adds). Save returns a Contact with the typed name and
 * number (keeping the row's icons) and the same Position; delete returns the Position without a
 * Contact. ContactsActivity merges the result and sends the list to the watch.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.Contact
import com.jalvifen.zenvafen3.entity.PhoneBookBean

class EditContactActivity : BaseActivity() {

    private var position = -1
    private var contact: Contact? = null

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(if (position == -1) R.string.edit_contact_add_title else R.string.edit_contact_edit_title)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        position = intent.getIntExtra("Position", -1)
        val phoneBookBean = intent.getParcelableExtra<Parcelable>("PhoneBookBean") as? PhoneBookBean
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
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("Position", position)
                .putExtra("Contact", result as Parcelable))
            finish()
        }

        findViewById<Button>(R.id.btn_contact_delete).run {
            visibility = if (position >= 0) View.VISIBLE else View.GONE
            setOnClickListener {
                setResult(Activity.RESULT_OK, Intent().putExtra("Position", position))
                finish()
            }
        }
    }
}
