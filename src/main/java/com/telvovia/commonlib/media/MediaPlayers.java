/*
 * Keeps the living players in creation order through the package-level create and destroy
 * handlers, and attaches one shared forwarding listener to each player. That listener passes every
 * player's state, metadata and illegal-state callbacks on to the registry's listeners, together
 * with the player. iterate, findMediaPlayer and hasMediaPlayerInState all scan this same list:
 * iterate scans a copy, and the other two scan the live list.
 */
package com.telvovia.commonlib.media;

import com.telvovia.commonlib.utils.Listeners;

import java.util.ArrayList;

/**
 * The registry of living players: a player joins when it is created and leaves after it was
 * destroyed. Its listeners hear about every player's creation, state, metadata, illegal-state
 * errors and destruction. Used on the main thread.
 */
public class MediaPlayers {

    private static final MediaPlayers INSTANCE = new MediaPlayers();

    private final ArrayList<MediaPlayer> mMediaPlayers = new ArrayList<>();
    private final Listeners<Listener> mListeners = new Listeners<>();

    /**
     * Players hold their listeners weakly; this one lives as long as the registry.
     */
    private final MediaPlayer.Listener mMediaPlayerListener = new MediaPlayer.Listener() {
        @Override
        public void onStateChanged(MediaPlayer player, MediaPlayer.State state, MediaPlayer.State previousState) {
            for (Listener listener : mListeners) {
                listener.onMediaPlayerStateChanged(player, state, previousState);
            }
        }

        @Override
        public void onIllegalStateError(MediaPlayer player) {
            for (Listener listener : mListeners) {
                listener.onMediaPlayerIllegalStateError(player);
            }
        }

        @Override
        public void onMetadataChanged(MediaPlayer player, String key) {
            for (Listener listener : mListeners) {
                listener.onMediaPlayerMetadataChanged(player, key);
            }
        }
    };

    public static MediaPlayers getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    void handleMediaPlayerCreation(MediaPlayer player) {
        mMediaPlayers.add(player);
        // Attached before listeners hear of the creation, so a state change they cause in
        // onMediaPlayerCreated is forwarded too.
        player.addListener(mMediaPlayerListener);
        for (Listener listener : mListeners) {
            listener.onMediaPlayerCreated(player);
        }
    }

    void handleMediaPlayerDestruction(MediaPlayer player) {
        // A player that is not listed, or has already been removed, is ignored, so each listed
        // player is reported destroyed once.
        if (mMediaPlayers.remove(player)) {
            player.removeListener(mMediaPlayerListener);
            for (Listener listener : mListeners) {
                listener.onMediaPlayerDestroyed(player);
            }
        }
    }

    /**
     * Visits the players in creation order until the iterator returns false. The iterator may
     * create or destroy players.
     */
    public void iterate(Iterator iterator) {
        // The copy lets the iterator create or destroy players without disturbing the loop; a
        // player created during the loop is not visited.
        for (MediaPlayer player : new ArrayList<>(mMediaPlayers)) {
            if (!iterator.onMediaPlayer(player)) {
                break;
            }
        }
    }

    /**
     * The first player, in creation order, that the filter accepts, or null.
     */
    public MediaPlayer findMediaPlayer(Filter filter) {
        // Scans the live list, so a filter that creates or destroys players makes the ArrayList
        // iterator throw ConcurrentModificationException.
        for (MediaPlayer player : mMediaPlayers) {
            if (filter.accept(player)) {
                return player;
            }
        }
        return null;
    }

    public boolean hasMediaPlayerInState(int state) {
        // Compares the int that the player's State returns from getState with the given state.
        return findMediaPlayer(player -> player.getState().getState() == state) != null;
    }

    public interface Iterator {
        boolean onMediaPlayer(MediaPlayer player);
    }

    public interface Filter {
        boolean accept(MediaPlayer player);
    }

    public interface Listener {
        void onMediaPlayerCreated(MediaPlayer player);
        void onMediaPlayerDestroyed(MediaPlayer player);
        void onMediaPlayerStateChanged(MediaPlayer player, MediaPlayer.State state, MediaPlayer.State previousState);
        void onMediaPlayerIllegalStateError(MediaPlayer player);
        void onMediaPlayerMetadataChanged(MediaPlayer player, String key);
    }
}
