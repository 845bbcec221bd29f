/*
 * Reads the app-private file SpiderStore in full and returns its bytes to the activity that
 * started this one for a result, then finishes at once without showing anything.
 */
package com.obvora.spider.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class Data extends Activity
{
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        try {
            FileInputStream fs = openFileInput("SpiderStore");
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int thisRead;
                // read returns -1 at end of file, and each pass copies only the thisRead bytes it
                // filled, so a short final chunk adds no padding.
                while((thisRead = fs.read(buffer, 0, 512)) != -1) {
                    byteStream.write(buffer, 0, thisRead);
                }

                byte[] state = byteStream.toByteArray();
                
                Intent dataPack = new Intent();
                dataPack.putExtra("rs_data", state);
                
                setResult(Activity.RESULT_OK, dataPack);
                finish();
            } finally {
                fs.close();
            }
        } catch (IOException e) {
            // A missing file also lands here, because openFileInput throws FileNotFoundException;
            // finishing without setResult leaves the caller with RESULT_CANCELED and no data.
            finish();
        }
    }
    
}
