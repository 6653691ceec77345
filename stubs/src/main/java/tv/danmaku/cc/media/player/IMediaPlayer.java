// Stand-in for the video player fork's player interface (tv.danmaku.cc.media.player, a fork of
// ijkplayer that is not served by any registry): only the listener types the game's CCPlayer uses.
package tv.danmaku.cc.media.player;

import java.util.List;

public interface IMediaPlayer {

    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList, String curVbr);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface onReportStatics {
        void reportHttpStatics(String stat);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFreeStream);
    }
}
