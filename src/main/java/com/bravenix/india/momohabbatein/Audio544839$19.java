package com.bravenix.india.momohabbatein;

import android.widget.Toast;

final class Audio544839$19 implements Runnable {
   final Audio544839 this$0;

   Audio544839$19(Audio544839 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
