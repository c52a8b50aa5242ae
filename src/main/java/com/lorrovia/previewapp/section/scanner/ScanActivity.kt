/*
 * Shows a full-screen camera barcode scanner and, when a code is decoded, saves its text as a form
 * record and hands that record back to the calling screen. The scanner view is created in code and
 * is the whole content of the screen. The camera runs only between onResume and onPause.
 * handleResult writes the record through the DAO before it builds the result intent, sets
 * RESULT_OK and closes the activity.
 */
package com.lorrovia.previewapp.section.scanner

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.Result
import com.lorrovia.previewapp.R
import com.lorrovia.previewapp.db.FormInformationDAO
import com.lorrovia.previewapp.db.FormInformationModel
import com.lorrovia.previewapp.util.getDatabase
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    private lateinit var mScannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
        supportActionBar?.title = getString(R.string.tab_scan)
    }

    override fun onResume() {
        super.onResume()
        // The handler is attached again on every resume, before the camera starts, so decoded
        // codes reach handleResult.
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the screen is not visible; onResume starts it again.
        mScannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result) {

        // The decoded text is the only constructor argument, and the record is stored before it is
        // returned.
        val formInformationModel = FormInformationModel(rawResult.text!!)
        applicationContext.getDatabase().writableDatabase.let {
            FormInformationDAO.getInstance(it).insert(formInformationModel)
        }

        val result = Intent()
        // The caller reads the model back under this exact key, so both sides must use the same
        // string.
        result.putExtra("formInformationModel", formInformationModel)
        setResult(RESULT_OK, result)
        finish()
    }
}
