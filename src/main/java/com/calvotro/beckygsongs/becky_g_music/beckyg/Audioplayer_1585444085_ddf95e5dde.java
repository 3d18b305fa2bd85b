/*
 * Shows the playlist's tracks in a one-column grid and drives playback, downloads and track info
 * through other services. On create it asks the playlist manager to load PLAYLIST_FILE and expands
 * the playlist from resource arrays when the load reports none. It also binds AudioCacheService
 * and switches it to CACHE_FILE, after which each cache status change redraws the grid. A tap on a
 * track starts SoundboardService with the cached file or the track's location, while the panel
 * buttons send it plain actions. The Info button shows dialog 3 while a Downloader fetches a file
 * track, and static helpers fill and reset dialog 2 afterwards.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: the playlist's tracks in a grid, each with its title, a
 * Download/Delete button and an Info button; a tap on a track plays it through SoundboardService
 * and shows the panel of playback buttons.
 */
public class Audioplayer_1585444085_ddf95e5dde extends Activity
        implements CacheService.StatusListener {

    /**
     * The file names give the playlist and the cache map their own app-private files.
     */
    static final String PLAYLIST_ID = "ddf95e5dde";
    static final String PLAYLIST_FILE = "Audioplayer_1585444085_ddf95e5dde.playlist";
    static final String CACHE_FILE = "Audioplayer_1585444085_ddf95e5dde.cache";

    /**
     * The suffix added to each prefix builds the full extra or action name that the receiving
     * service compares against.
     */
    private static final String PLAYLIST_EXTRA = "com.calvotro.beckygsongs.becky_g_music.beckyg.PlaylistManager.extra.";
    private static final String SOUNDBOARD_ACTION = "com.calvotro.beckygsongs.becky_g_music.beckyg.soundboard.action.";
    private static final String EXTRA = "com.calvotro.beckygsongs.becky_g_music.beckyg.extra.";

    /** The fields dialog 2 shows, set by the Info helpers before formatTrackInfo formats them. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean infoAvailable;
    /** The URI of the last download that was refused or failed. */
    String failedDownloadUri;

    /**
     * Set by formatTrackInfo and read when dialog 2 is built.
     */
    private String infoMessage;
    /** The Downloader of the Info in progress, told of the cache's status changes. */
    private Downloader downloader;
    /**
     * Null until the service is connected and after it disconnects; code that can run before then
     * checks for null.
     */
    private CacheService cacheService;
    private SlidingPanel panel;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to expansion; LOADED and EXPANDED both show the manager's current
            // playlist.
            String prefix = Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getActionPrefix();
            String action = intent.getAction();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showTracks(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /** A loaded cache replaces every item at once, with no status change for each. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // The listener is set before switchTo, so status changes raised while switching
            // already reach this activity.
            cacheService.setStatusListener(Audioplayer_1585444085_ddf95e5dde.this);
            cacheService.switchTo(CACHE_FILE);
            // Redraws once bound, since the download buttons stay disabled while no cache is
            // bound.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        grid.setAdapter(adapter);

        panel = findViewById(R.id.panel);
        // Each button sends its action to SoundboardService; the play button sends PLAY_IF_PAUSED
        // rather than a plain play request.
        sendOnClick(R.id.pause, "PAUSE");
        sendOnClick(R.id.play, "PLAY_IF_PAUSED");
        sendOnClick(R.id.skip, "SKIP");
        sendOnClick(R.id.rewind, "REWIND");
        sendOnClick(R.id.stop, "STOP");

        // Receivers are registered before the load is started, so its result broadcast cannot
        // arrive unheard.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getActionPrefix();
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // A filter matches only when it lists every category an intent carries, so this is needed
        // for broadcasts sent with CATEGORY_DEFAULT.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter("com.calvotro.beckygsongs.becky_g_music.beckyg.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        startService(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Asks the manager to cancel a load or expansion that is still running.
        if (Audioplayer_1585444085_ddf95e5dde_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getActionPrefix() + "action.CANCEL",
                    null, this, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.class));
        }
        // Cleared before unbinding, so the service stops calling back into this destroyed
        // activity.
        if (cacheService != null) {
            cacheService.setStatusListener(null);
        }
        unbindService(cacheConnection);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        super.onDestroy();
    }

    /** No playlist file yet: builds the playlist from the track arrays and saves it. */
    private void expandPlaylist() {
        // An empty playlist with this id and title becomes the current one before the EXPAND
        // request is sent.
        Audioplayer_1585444085_ddf95e5dde_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.playlist_title)));
        Intent intent = new Intent(Audioplayer_1585444085_ddf95e5dde_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1585444085_ddf95e5dde_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager is asked to save the expanded playlist to PLAYLIST_FILE, the file onCreate
        // loads.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Copies the tracks into the adapter's list; a null playlist leaves the grid empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void sendOnClick(int buttonId, final String action) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(SOUNDBOARD_ACTION + action, null,
                        Audioplayer_1585444085_ddf95e5dde.this, SoundboardService.class));
                if ("STOP".equals(action)) {
                    // Only STOP hides the panel; the other buttons leave it showing.
                    panel.hide();
                }
            }
        });
    }

    /** Plays the cached file when there is one, else the track's location. */
    private void play(AudioItem item, int index) {
        String url = item.location;
        // A cached copy wins, so a downloaded track plays from its file; INDEX tells the service
        // where the track sits in its playlist.
        if (cacheService != null && cacheService.hasFile(item.location)) {
            url = cacheService.getFilePath(item.location);
        }
        Intent intent = new Intent(SOUNDBOARD_ACTION + "URL", null, this, SoundboardService.class);
        intent.putExtra(EXTRA + "URL", url);
        intent.putExtra(EXTRA + "TITLE", item.title);
        intent.putExtra(EXTRA + "INDEX", index);
        startService(intent);
        panel.show();
    }

    private void downloadOrDelete(AudioItem item) {
        // Reached from the download button, which is disabled while no cache is bound; a cached
        // file is deleted, otherwise a download is started.
        if (cacheService.hasFile(item.location)) {
            cacheService.deleteCachedFile(item.location);
        } else {
            cacheService.download(item.location);
        }
    }

    /** A "file" track is fetched for its tags (dialog 3 meanwhile); others show what is known. */
    private void showInfo(AudioItem item) {
        if ("file".equals(item.type) && cacheService != null) {
            showDialog(3);
            // The Downloader is kept so onStatusChanged can pass the cache's status changes on to
            // it until releaseDownloader drops it.
            downloader = new Downloader(cacheService, new AudioItemDownloadListener(this, item));
            downloader.download(item.location);
        } else {
            // Runs right here on the calling thread, with no download.
            new PlainAudioItemRunnable(this, item).run();
        }
    }

    @Override
    public void onStatusChanged(String uri, CacheItem.Status status) {
        // Every status change redraws the whole grid, since any row's button may depend on it.
        adapter.notifyDataSetChanged();
        if (downloader != null) {
            downloader.onStatusChanged(uri, status);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps the message it had when first built, which is why removeTrackInfoDialog
        // must run before new info is shown.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(infoMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** A finished download: its tags are looked up when it has a file, else the lookup failed. */
    static void lookUpTrackInfo(Audioplayer_1585444085_ddf95e5dde player, AudioItem item, DownloadResult result) {
        if (result.path != null && result.path.length() > 0) {
            // The tags are read from the downloaded file's path, not from the track's location.
            TrackInfo.lookUp(result.path, new TrackInfoCallback(player, item));
        } else {
            new TrackInfoFailedRunnable(player).run();
        }
    }

    /** Formats the info fields into the message dialog 2 shows. */
    static void formatTrackInfo(Audioplayer_1585444085_ddf95e5dde player) {
        // The six fields fill the track_info string's placeholders in this order, so that string
        // must take six arguments in the same order.
        player.infoMessage = player.getString(R.string.track_info, player.infoTitle, player.infoArtist,
                player.infoAlbum, player.infoYear, player.infoComment, player.infoLocation);
    }

    /** Removes dialog 2, so the next showDialog(2) is built from the new fields. */
    static void removeTrackInfoDialog(Audioplayer_1585444085_ddf95e5dde player) {
        player.removeDialog(2);
    }

    /** Lets go of the finished Downloader, so status changes are no longer passed to it. */
    static void releaseDownloader(Audioplayer_1585444085_ddf95e5dde player) {
        // After this, onStatusChanged only redraws the grid.
        player.downloader = null;
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final Button download;
        final Button info;
        /**
         * The holder's current position, set on each bind. The click listeners are made once per
         * holder and read it at click time, because holders are reused for other rows.
         */
        int index;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            download = itemView.findViewById(R.id.download);
            info = itemView.findViewById(R.id.info);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TrackHolder holder = new TrackHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position on, so the service knows the track's index.
                    play(tracks.get(holder.index), holder.index);
                }
            });
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadOrDelete(tracks.get(holder.index));
                }
            });
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfo(tracks.get(holder.index));
                }
            });
            return holder;
        }

        /** Delete once the file is cached, disabled while it downloads or with no cache bound. */
        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.index = position;
            holder.title.setText(item.title);
            CacheItem cached = cacheService != null ? cacheService.getItem(item.location) : null;
            // A QUEUED or DOWNLOADING item disables the button and shows the downloading label.
            boolean downloading = cached != null && (cached.status == CacheItem.Status.QUEUED
                    || cached.status == CacheItem.Status.DOWNLOADING);
            holder.download.setEnabled(cacheService != null && !downloading);
            if (downloading) {
                holder.download.setText(R.string.status_downloading);
            } else if (cacheService != null && cacheService.hasFile(item.location)) {
                // A cached file turns the button into Delete; otherwise it offers Download.
                holder.download.setText(R.string.delete);
            } else {
                holder.download.setText(R.string.download);
            }
        }

        @Override
        public int getItemCount() {
            // The grid has exactly the rows of the tracks list, which showTracks replaces.
            return tracks.size();
        }
    }
}
