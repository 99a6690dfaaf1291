/*
 * Lets the user draw a signature and returns it to the caller as PNG bytes in the "bitmap" extra
 * with RESULT_OK. The erase button clears the pad. Leaving by back returns no data and the default
 * cancelled result.
 */
package fr.bramerel.zebra.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.utils.APFonts;

import java.io.ByteArrayOutputStream;

public class APSignatureActivity extends Activity {
    private SignaturePad signature_pad;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature);

        TextView validerTextView = (TextView) findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoRegular(this));
        validerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // signature_pad is looked up only at the end of onCreate, but this listener runs
                // on a click after onCreate has returned, so the field is set by then.
                Bitmap signatureBitmap = signature_pad.getSignatureBitmap();

                Intent resultIntent = new Intent();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                resultIntent.putExtra("bitmap", baos.toByteArray());

                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        TextView effacerTextView = (TextView) findViewById(R.id.effacerTextView);
        effacerTextView.setTypeface(APFonts.getLatoRegular(this));
        effacerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                signature_pad.clear();
            }
        });

        signature_pad = (SignaturePad) findViewById(R.id.signature_pad);
    }
}
