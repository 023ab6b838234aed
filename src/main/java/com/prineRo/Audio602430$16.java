package com.prineRo;

/**
 * Passes an item result on to the owning activity. Status text is kept only for codes -3 and -1;
 * other codes are ignored.
 */
final class Audio602430$16
        implements ItemCallbacks.ItemCallback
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
        Audio602430.access$2900(this.this$0, this.val$a, paramItemResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        if ((paramInt == -3) || (paramInt == -1)) {
            this.this$0.statusMessage = paramString;
        }
    }
}
