package com.bravenix.india.momohabbatein;

final class Audio544839$17 implements TrackInfoCallback {
   final Audio544839 this$0;
   final AudioItem val$item;

   Audio544839$17(Audio544839 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown with the fields set below. A null info leaves
      // artist, album and genre empty, and the comment is always cleared.
      this.this$0.removeDialog(3);
      Audio544839.access$5300(this.this$0);
      this.this$0.dialogTitle = this.val$item.title;
      if(info != null) {
         this.this$0.dialogArtist = info.artist;
         this.this$0.dialogAlbum = info.album;
         this.this$0.dialogGenre = info.genre;
      } else {
         this.this$0.dialogArtist = "";
         this.this$0.dialogAlbum = "";
         this.this$0.dialogGenre = "";
      }

      this.this$0.dialogComment = "";
      this.this$0.dialogDescription = this.val$item.description;
      Audio544839.access$5100(this.this$0);
      this.this$0.trackInfoShown = true;
      Audio544839.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
