// Stand-in for the host platform's controls: a progress bar. Once started, each timer tick (the
// shell's tick) comes after the bar's interval; its listeners set the percent and text, which are
// shown, and at 100 (or when a listener stops it) the bar stops.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private static final long INTERVAL_MILLIS = 100;

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        send("progress of", percent + "% " + text);
    }

    public int getPercent() {
        return percent;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void tick() {
        if (!running) {
            throw new IllegalStateException("progress bar " + getKey() + " is not running");
        }
        try {
            Thread.sleep(INTERVAL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ProgressEvent event = new ProgressEvent(this, percent);
        for (ProgresssListener listener : listeners) {
            listener.onProgress(event);
        }
        percent = event.getProgress();
        send("progress of", percent + "%" + (event.getText() == null ? "" : " " + event.getText()));
        running = running && percent < 100;
    }
}
