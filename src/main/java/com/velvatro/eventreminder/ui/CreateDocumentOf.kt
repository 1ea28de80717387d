/*
 * Extends the create-document contract so that the intent it builds carries the given MIME type,
 * which the system file picker then receives.
 */
package com.velvatro.eventreminder.ui

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/** 「新建文档」并指定 MIME 类型（此版本的 activity 库只有不带类型的 CreateDocument()）。 */
class CreateDocumentOf(private val mimeType: String) : ActivityResultContracts.CreateDocument() {
    override fun createIntent(context: Context, input: String): Intent =
        super.createIntent(context, input).setType(mimeType)
}
