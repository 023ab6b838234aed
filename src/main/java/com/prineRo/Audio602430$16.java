package com.prineRo;

/**
 * Passes an item result on to the owning activity. Status text is kept only for codes -3 and -1;
 * other codes are ignored.
 */
final class Audio602430$16
        implements ItemLookup.ItemCallback
{
    final Audio602430 this$0;
    final AudioItem val$a;

    Audio602430$16(Audio602430 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$a = paramAudioItem;
    }

    @Override
    public final void onResult(ItemResult paramItemResult)
    {
        this.this$0.loadTrackInfo(this.val$a, paramItemResult);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        if ((paramInt == -3) || (paramInt == -1)) {
            this.this$0.lastBadHtml = paramString;
        }
    }
}
