package com.bravenix.india.momohabbatein;

final class Audio544839$16 implements RemoteInfoLoadTask.Listener {
   final Audio544839 this$0;
   final AudioItem val$item;

   Audio544839$16(Audio544839 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      Audio544839.access$3300(this.this$0, this.val$item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message; any other code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastErrorMessage = message;
      }

   }
}
