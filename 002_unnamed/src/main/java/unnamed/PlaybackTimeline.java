/*
 * Drives a playhead over clips. A single-thread scheduler calls run every period milliseconds, and
 * while playing each tick moves the playhead by the scaled elapsed time in the current direction
 * and reports it to the registered Partition listeners. State changes go through transitionTo,
 * which notifies listeners only when the state really changes. Seeking and setRange reset
 * startTime and the playhead, report the new time and force STOP. validateSelection acts only
 * while stopped: it checks overlap and version bounds, then selects or deselects a clip and resets
 * the range. Log, thread and frame strings come from the messages table built when the class
 * loads.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PlaybackTimeline implements Runnable, DelayController {

    /**
     * Wall-clock time of the last tick that advanced time. run updates it only once enough scaled
     * time has built up.
     */
    private double lastTick = System.currentTimeMillis();
    private double elapsed = 0;
    private long period = 0;
    /**
     * Partitions told of time, state and clip changes. addListeners keeps the list free of
     * duplicates, and the list keeps registration order.
     */
    private List<Partition> listeners = new ArrayList<>();
    /**
     * Selected clip, set by select and cleared by deselect; notifyItemChanged passes it to
     * listeners.
     */
    private Clip current;

    private final DurationFrame frame;

/**
 * Listeners may add or remove themselves during a callback, and looping over this copy keeps that
 * from disturbing the iteration.
 */
private List<Partition> snapshotListeners() {
		return new ArrayList<>(
					listeners
		);
	}

    public Clip getCurrent() {
        return current;
    }

    private Calendar clock = Calendar.getInstance();
    public Calendar getClock() {
        return clock;
    }

    /**
     * Time origin sent with each time event. fireTimeChanged sets it, and rewind moves the
     * playhead back to it.
     */
    private Calendar startTime = Calendar.getInstance();
    private Calendar playhead = Calendar.getInstance();
    private void setPlayhead(Date value) { playhead.setTime(value); }

    private Calendar rangeStart = Calendar.getInstance();
    /**
     * Copies the millisecond value instead of keeping the caller's Calendar, so later changes to
     * the argument do not move the range.
     */
    private void setRangeStart(Calendar value) {
        this.rangeStart.setTimeInMillis(value.getTimeInMillis());
    }

    private Calendar rangeEnd = Calendar.getInstance();
    private void setRangeEnd(Calendar value) {
        this.rangeEnd.setTimeInMillis(value.getTimeInMillis());
    }

    private PlayMode direction = PlayMode.FORWARD;
    /**
     * speed and timeUnit are read on every tick, so setSpeed and setTimeUnit take effect on the
     * next tick.
     */
    private int speed = 1;

    public void setSpeed(int value) { this.speed = value; }

    private DurationUnit timeUnit = DurationUnit.MILLISECONDS;

    public void setTimeUnit(DurationUnit value) { this.timeUnit = value; }

    /**
     * The scheduler starts before the frame is built. period is in milliseconds and must be
     * positive, because scheduleAtFixedRate rejects a zero or negative period.
     */
    public PlaybackTimeline(long period, Map<String, String> propertyTypes, Map<String, String> propertyNames) {

        this.period = period;

        Executors.
            newSingleThreadScheduledExecutor(
                runnable -> {
                    Thread thread = new Thread(runnable);
                    thread.setName(messages[6]);
                    return thread;
                }
            )
            .scheduleAtFixedRate(
                this,
                0,
                period,
                TimeUnit.MILLISECONDS
            )
        ;

        frame = new DurationFrame(this, messages[7], propertyTypes, propertyNames);

    }

    public DurationFrame getFrame() {
        return frame;
    }

    public boolean isFrameVisible() {
        return frame.isVisible();
    }

    public void showFrame() {
        frame.setVisible(true);
    }

    private PlayMode state = PlayMode.STOP;
    private void setState(PlayMode value) { state = value; }

    public void play() {
        transitionTo(PlayMode.PLAY);
    }

    /**
     * Requesting the current state does nothing and fires no event. Any other state is set first,
     * and listeners then receive the old and new values.
     */
    private void transitionTo(PlayMode newState) {

        if (state == newState) {
            return;
        }

        PlayMode previous = state;
        setState(newState);

        fireStateChanged(previous, state);
    }

    public void pause() {
        transitionTo(PlayMode.PAUSE);
    }

    public void stop() {
        transitionTo(PlayMode.STOP);
    }

    /**
     * Stops first, then moves the playhead back to startTime without firing a time event.
     */
    public void rewind() {
        transitionTo(PlayMode.STOP);
        playhead.setTime(startTime.getTime());
    }

    /**
     * Only sets the direction that run uses. It does not start playback or notify listeners.
     */
    public void playBackward() {
        direction = PlayMode.BACKWARD;
    }

    public void playForward() {
        direction = PlayMode.FORWARD;
    }

    private PageView pageView;
    private DetailView detailView;
    private ModelEditorDialog modelEditor;
    private ActionHub actionHub;

    /** Has the clip told of the play time (as a listener). */
    public void addPartition(@NotNull Partition clip) {
        addListener(clip);
    }

    /** The views and editor told of the play time: each replaces the one set before. */
    public void setPageView(PageView view) {
        replaceListener(pageView, view);
        pageView = view;
    }

    public void setDetailView(DetailView view) {
        replaceListener(detailView, view);
        detailView = view;
    }

    public void setModelEditor(ModelEditorDialog editor) {
        replaceListener(modelEditor, editor);
        modelEditor = editor;
    }

    /**
     * Either argument may be null. A null old value removes nothing, and a null new value leaves
     * no replacement registered.
     */
    private void replaceListener(Partition old, Partition value) {
        if (old != null) removeListener(old);
        if (value != null) addListener(value);
    }

    /** The hub whose actions the playback runs. */
    public void setActionHub(ActionHub hub) {
        actionHub = hub;
    }

    public ActionHub getActionHub() {
        return actionHub;
    }

    /** The five buttons of the duration frame: play and pause (a pair), stop, backward and forward (a pair). */
    @Override
    public void selectFirstMode() {
        play();
    }

    @Override
    public void selectSecondMode() {
        pause();
    }

    @Override
    public void selectThirdMode() {
        stop();
    }

    @Override
    public void selectFourthMode() {
        playBackward();
    }

    @Override
    public void selectFifthMode() {
        playForward();
    }

    /**
     * Afterwards both the playhead and startTime equal value, listeners receive that time as both
     * start and play time, and playback is forced to STOP.
     */
    public void seek(@NotNull Date value) {
        setPlayhead(value);
        fireTimeChanged(value);
    }

    /**
     * Wraps the value in a one-item list so it goes through the same duplicate check as
     * addListeners.
     */
    public void addListener(@NotNull Partition value) {
        List<Partition> listeners = new ArrayList<>();
        listeners.add(value);
        addListeners(listeners);
    }

    /**
     * contains compares with equals, so a value equal to one already registered is skipped.
     */
    public void addListeners(@NotNull List<Partition> values) {

        for (Partition value : values) {
            if (!listeners.contains(value)) {
                listeners.add(value);
            }
        }

    }

    public void removeListener(@NotNull Partition value) {
        List<Partition> listeners = new ArrayList<>();
        listeners.add(value);
        removeListeners(listeners);
    }

    /**
     * remove drops only the first equal entry. That is enough because addListeners never stores
     * duplicates.
     */
    public void removeListeners(@NotNull List<Partition> values) {

        for (Partition value : values) {
            if (listeners.contains(value)) {
                listeners.remove(value);
            }
        }

    }

    /**
     * An exception from a listener is logged by its message, and the loop goes on to the next
     * listener. The STOP transition runs after every listener and fires a state event only if
     * playback was not already stopped.
     */
    private void fireTimeChanged(Date value) {

        startTime.setTime(value);

        for (Partition listener : snapshotListeners()) {

            try {

                listener.onTimeChanged(
                    startTime.getTimeInMillis(),
                    playhead.getTimeInMillis()
                );

            } catch (Exception ex) {
                Log.Logger2.error(ex.getMessage());
            }

        }

        transitionTo(PlayMode.STOP);

    }

    private void fireStateChanged(PlayMode oldValue, PlayMode newValue) {

        for (Partition listener : snapshotListeners()) {

            try {
                listener.onStateChanged(oldValue, newValue);
            } catch (Exception ex) {
                Log.Logger2.error(ex.getMessage());
            }

        }

    }

    /**
     * Sends the current clip to each listener; it is null after deselect.
     */
    public void notifyItemChanged() {

        for (Partition listener : snapshotListeners()) {
            listener.onClipChanged(current);
        }

    }

    @Override
    public void run() {

        // Worked example: with a 10 ms period and a convertTo result of 0.05, a tick yields 0.5,
        // which is below 1, so nothing changes and lastTick stays put. The next tick then sees a
        // 20 ms delta, yields 1.0 and advances.
        double now = System.currentTimeMillis();
        double delta = now - lastTick;

        Number value = new BoundedValue<>(timeUnit, speed).convertTo(DurationUnit.SECONDS);
        double timeNow = delta * value.doubleValue();

        // The test is a negated >= so that a NaN result also returns early. lastTick is kept, so
        // the delta keeps growing until it counts.
        if (!(timeNow >= 1)) {
            return;
        }

        lastTick = now;
        elapsed += timeNow;

        // elapsed grows in every state, but the playhead moves only while playing, by timeNow
        // milliseconds forward or back. The sum is truncated to whole milliseconds.
        if (state == PlayMode.PLAY) {

            playhead.setTimeInMillis(
                (long) (
                    playhead.getTimeInMillis() +
                    (direction == PlayMode.FORWARD ? timeNow : -timeNow)
                )
            );

            long playTime = playhead.getTimeInMillis();

            // Leaving the range pauses playback, yet listeners still receive this out-of-range
            // time below. With the single-instant range that setRange makes when there are no
            // clones, the first advancing tick pauses at once.
            if (
                playTime > rangeEnd.getTimeInMillis() ||
                playTime < rangeStart.getTimeInMillis()
            ) {
                transitionTo(PlayMode.PAUSE);
            }

            for (Partition listener : listeners) {

                long startMillis = startTime.getTimeInMillis();

                try {
                    listener.onTimeChanged(startMillis, playTime);
                } catch (Exception ex) {
                    Log.Logger2.error(ex.getMessage());
                }

            }

        }

    }

    /**
     * Removing and re-adding the clip moves it to the end of the notification order. Every ref
     * must be a ClipVersion for the cast to succeed, and current is set before onSelected runs.
     */
    public void select(Clip value) {

        Log.Logger2.debug(messages[0]);

        value.setSelected(true);
        removeListener(value);

        for (ClipRef ref : value.getRefs()) {
            ((ClipVersion) ref).refresh();
        }

        addListener(value);
        current = value;

        value.onSelected();

    }

    /**
     * current is cleared even when value is not the selected clip.
     */
    public void deselect(@NotNull Clip value) {

        value.setSelected(false);
        removeListener(value);

        current = null;

        value.onDeselected();

    }

    /**
     * Returns null on success and a message otherwise. While not stopped, the message is
     * messages[3] or messages[1], chosen by isSelected, followed by messages[2].
     */
    public String validateSelection(@NotNull Clip value, boolean isSelected, List<Clip> clones, Calendar start, Calendar end) {

        if (state != PlayMode.STOP) {

            return (isSelected ? messages[3] : messages[1]) + messages[2];

        }

        if (!isSelected) {

            deselect(value);

            setRange(clones, start, end);
            return null;

        }

        // A clip that overlaps any of clones is refused before its versions are checked.
        Collection<?> overlapping = value.getOverlapping(clones);

        if (!CollectionUtil.isEmpty(overlapping)) {
            return messages[5];
        }

        // Every version needs both a start and an end. One missing bound refuses the whole
        // selection, before select runs.
        for (ClipRef ref : value.getRefs()) {
            ClipVersion version = (ClipVersion) ref;
            if (version.getStart() == null || version.getEnd() == null) {
                return messages[4];
            }
        }

        select(value);

        setRange(clones, start, end);
        return null;

    }

    /**
     * With no clones, both ends of the range become startTime; otherwise start and end are copied.
     * The playhead then moves to rangeStart, and fireTimeChanged makes that the new startTime and
     * stops playback.
     */
    public void setRange(List<Clip> clones, Calendar start, Calendar end) {
        setRangeStart(clones.size() == 0 ? startTime : start);
        setRangeEnd(clones.size() == 0 ? startTime : end);
        setPlayhead(rangeStart.getTime());
        fireTimeChanged(rangeStart.getTime());
    }

    /**
     * Eight strings built when the class loads: index 0 for the select log, 1 to 5 for
     * validateSelection results, 6 for the scheduler thread name and 7 for the frame title.
     */
    private static final String[] messages;

    // Decodes two packed blocks; every part after the first is preceded by a length character
    static {
        // offset starts at -1 and is incremented at the top of the loop, which steps past the
        // length character between parts. The first part is 8 characters with key 4 in the first
        // block and 29 characters with key 48 in the second. Together the blocks must hold at most
        // eight parts, the size of the array.
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = 8;
        int offset = -1;
        int key = 4;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 62;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                // In the first block, index 0 uses 4 ^ 67 = 71, and the mask cycles every seven
                // characters.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            // A remaining character gives the length of the next part. When a block runs out, the
            // loop switches once to the second block and then stops.
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            packed = "";
            packedLength = packed.length();
            partLength = 29;
            offset = -1;
            key = 48;
        }
        messages = decoded;
    }


}
