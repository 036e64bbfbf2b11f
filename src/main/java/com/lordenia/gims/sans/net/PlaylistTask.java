package com.lordenia.gims.sans.net;

import android.os.AsyncTask;

/**
 * A lookup for a playlist's track that the screen can cancel.
 */
abstract class PlaylistTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
