/*
 * Plays one sound clip at a time on a background thread, drawing on a table of realized players
 * that loadClips fills. play only queues a clip in pending; the thread started by startThread
 * polls and starts the queued clip once nothing is playing, stopping and releasing the previous
 * clip first. Looping works by registering the single instance as a listener so that end-of-media
 * or stop events queue the same clip again. All state is static, and enabled starts false, so play
 * does nothing until setEnabled(true) is called.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// SoundPlayer - background music/sound effect player
final class SoundPlayer implements Runnable, PlayerListener
{
    private        static SoundPlayer instance;
    private        static Thread      thread;
    private        static Player[]    players;
    private        static Player      current;     // currently playing sound
    /**
     * Written by play and by the listener callback, and cleared by the audio thread once it acts
     * on it.
     */
    private        static Player      pending;     // sound queued to play
    /**
     * Applies to the next clip the thread starts.
     */
    private        static boolean     loop      = false;
    private        static boolean     running;
    private        static boolean     enabled   = false;

    // Start audio thread at given priority level
    static void startThread(String priority)
    {
        running  = true;
        instance = new SoundPlayer();
        thread   = new Thread(instance);
        // Any priority name other than NORM or MAX gives minimum priority.
        if (priority.equals("NORM"))    thread.setPriority(Thread.NORM_PRIORITY);
        else if (priority.equals("MAX")) thread.setPriority(Thread.MAX_PRIORITY);
        else                             thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // Audio thread main loop - starts queued players
    public final void run()
    {
        while (running)
        {
            // A queued clip waits while the current one is still playing, unless play with
            // forcePlay has already stopped it.
            if (pending != null
                && (current == null || current.getState() != Player.STARTED))
            {
                try
                {
                    // A new clip stops the old one and is prefetched; it keeps its own loop flag,
                    // which stop clears. The same clip, if still running, is rewound to 0 so it
                    // restarts from the beginning.
                    if (pending != current)
                    {
                        // stop clears loop, so the flag is kept across the call and restored.
                        boolean looping = loop;
                        stop();
                        loop = looping;
                        pending.prefetch();
                    }
                    else if (pending.getState() == Player.STARTED)
                    {
                        pending.stop();
                        pending.setMediaTime(0L);
                    }
                    // Only looping clips get the listener, so a one-shot clip ending queues
                    // nothing.
                    if (loop) pending.addPlayerListener(instance);
                    pending.start();
                    current = pending;
                }
                catch (Exception ex) { current = pending; stop(); }
                pending = null;
            }
            Thread.yield();
            try { Thread.sleep(15L); } catch (Exception ex) { }
        }
    }

    // PlayerListener callback - re-queues looping sounds on end/stop
    public final void playerUpdate(Player src, String event, Object data)
    {
        // STOPPED also queues the clip again, but stop clears loop and removes the listener before
        // stopping, so a deliberate stop does not restart it.
        if (loop && (event.equals(PlayerListener.END_OF_MEDIA)
                  || event.equals(PlayerListener.STOPPED)))
            pending = src;
    }

    // Load sound clips from files (tries mid, amr, wav formats)
    static void loadClips(String[] names)
    {
        String[] types = {"audio/midi", "audio/amr", "audio/x-wav"};
        String[] exts  = {".mid", ".amr", ".wav"};
        releaseAll();
        players = new Player[names.length];
        Utility.advanceLoading(Utility.loadingStep);
        for (int i = 0; i < names.length; i++)
        {
            players[i] = null;
            // Each clip tries .mid, .amr, then .wav in order, keeping the first player that
            // realizes; failed players are closed and a clip with no usable format stays null.
            for (int j = 0; players[i] == null && j < types.length; j++)
            {
                try
                {
                    players[i] = Manager.createPlayer(
                        Utility.openResource(names[i] + exts[j]), types[j]);
                    players[i].realize();
                }
                catch (Exception ex) { if (players[i] != null) players[i].close(); players[i] = null; }
            }
            // Loading progress moves a full step before the clips and half a step after each one.
            Utility.advanceLoading(Utility.loadingStep >> 1);
        }
    }

    static boolean isLoaded(int index)
    {
        return players != null && index >= 0 && index < players.length
               && players[index] != null;
    }

    static void play(int index, boolean doLoop, boolean forcePlay)
    {
        if (!enabled || players == null
            || index < 0 || index >= players.length
            || players[index] == null) return;
        // Without forcePlay, a request is ignored while another is queued; with forcePlay the
        // current clip is stopped and this request replaces any queued one.
        if (pending == null || forcePlay)
        {
            if (forcePlay) stop();
            loop    = doLoop;
            pending = players[index];
        }
    }

    static void stop()
    {
        if (current == null) return;
        loop = false;
        current.removePlayerListener(instance);
        if (current.getState() == Player.STARTED)
            try { current.stop(); } catch (Exception ex) { }
        // A player that has left the started state is released back from prefetched so it holds no
        // playback resources.
        if (current.getState() == Player.PREFETCHED)
            current.deallocate();
        current = null;
        System.gc();
    }

    private static void releaseAll()
    {
        stop();
        pending = null;
        current = null;
        if (players != null)
            for (int i = 0; i < players.length; i++)
                if (players[i] != null)
                {
                    players[i].close();
                    players[i] = null;
                }
        players = null;
        System.gc();
    }

    static void shutdown()
    {
        releaseAll();
        // Clearing running ends the loop within one poll, and join waits for that before the
        // thread is dropped.
        running = false;
        try { thread.join(); } catch (Exception ex) { }
        thread = null;
        System.gc();
    }

    static void setEnabled(boolean on)
    {
        enabled = on;
        if (!on) stop();
    }

    static boolean isEnabled() { return enabled; }
}
