package com.bravenix.india.momohabbatein;

final class Audio544839$18 implements Runnable {
   final Audio544839 this$0;
   final AudioItem val$item;

   Audio544839$18(Audio544839 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 as the track-info callback does, but with no track data. access$5500 runs
      // before the fields are set here, whereas it runs after them there.
      this.this$0.removeDialog(3);
      Audio544839.access$5300(this.this$0);
      Audio544839.access$5500(this.this$0);
      this.this$0.dialogTitle = this.val$item.title;
      this.this$0.dialogArtist = "";
      this.this$0.dialogAlbum = "";
      this.this$0.dialogGenre = "";
      this.this$0.dialogComment = "";
      this.this$0.dialogDescription = this.val$item.description;
      Audio544839.access$5100(this.this$0);
      this.this$0.trackInfoShown = true;
      this.this$0.showDialog(2);
   }
}
