/*
 * Shows the image at the URL passed in the imageURl extra, in a window marked FLAG_SECURE so it is
 * kept out of screenshots. Leaving by any route except the back key opens LockScreen when the
 * activity stops, because onStart arms lockOnStop and only a back key press clears it.
 */
package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.image.SmartImageView;

public class ImagePreview extends SherlockActivity {
    
    SmartImageView imageView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        imageView = (SmartImageView)findViewById(R.id.imagePreview);
        
        String imageURL = getIntent().getStringExtra("imageURl");
        imageView.setImageUrl(imageURL, R.drawable.image, R.drawable.image, 1024, 768, "");
        
   }
   
   /**
    * Re-armed in every onStart, so coming back from the lock screen and leaving again locks the
    * app again.
    */
   private boolean lockOnStop;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            lockOnStop = false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onStop() {
         super.onStop();
         
         if (lockOnStop) {
              lockScreen();
         }
    }
    @Override
    protected void onStart() {
         super.onStart();
         lockOnStop = true;
    }
    public void lockScreen() {
         Intent lockIntent = new Intent(this, LockScreen.class);
         lockIntent.putExtra("PURPOSE_OVERRIDE", "lock");
         startActivity(lockIntent);
    }
}
