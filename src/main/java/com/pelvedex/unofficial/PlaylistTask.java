package com.pelvedex.unofficial;

import android.os.AsyncTask;

/**
 * Background work on a playlist that PlaylistAdapter runs; setTask replaces and cancels it.
 */
public abstract class PlaylistTask extends AsyncTask<Playlist, Void, Boolean> {
}
