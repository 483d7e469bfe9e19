/*
 * Runs work on a SwingWorker thread and reports back on the event thread. The work comes from an
 * overridden compute or from the Runnable given to the three-argument constructor. done disposes
 * any progress dialog and clears the status bar. It then passes the result to onDone, or the
 * unwrapped cause to onError. Cancelling only sets a volatile flag, so the work must call advance
 * or checkCancelled to raise UserCancelException, which onError does not report.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import swingtask.UserCancelException;

/**
 * Work done off the event thread. compute runs in the background; onDone or onError then run on
 * the event thread. A cancellable task shows a small progress dialog with a Cancel button.
 */
public class BackgroundTask extends SwingWorker<Object, Object> {

    private JFrame[] frames;
    private boolean cancellable;
    private Runnable work;
    private Runnable whenDone;
    /**
     * Volatile because the Cancel button sets it on the event thread while the worker thread reads
     * it.
     */
    private volatile boolean cancelled;
    private int count;
    private JDialog dialog;
    private JLabel dialogLabel;

    public BackgroundTask(JFrame... frames) {
        this(false, frames);
    }

    public BackgroundTask(boolean cancellable, JFrame... frames) {
        this.cancellable = cancellable;
        this.frames = frames;
        // The dialog needs an owner frame, so without a non-null first frame no dialog is shown;
        // it is queued because the constructor may run off the event thread.
        if (cancellable && frames.length > 0 && frames[0] != null) {
            EventQueue.invokeLater(new ProgressDialogStarter());
        }
    }

    /**
     * Goes through the non-cancellable form, so tasks built this way never show a progress dialog.
     */
    public BackgroundTask(JFrame[] frames, Runnable work, Runnable whenDone) {
        this(false, frames);
        this.work = work;
        this.whenDone = whenDone;
    }

    public void start() {
        execute();
    }

    @Override
    protected Object doInBackground() throws Exception {
        return compute();
    }

    protected Object compute() throws Exception {
        if (work != null) {
            work.run();
        }
        return null;
    }

    @Override
    protected void done() {
        if (dialog != null) {
            dialog.dispose();
        }
        StatusBar.getInstance().showStatus("", 0, false);
        Object result;
        try {
            // The worker has finished, so get returns at once; an ExecutionException is unwrapped
            // so onError sees what compute threw.
            result = get();
        } catch (ExecutionException e) {
            onError(e.getCause());
            return;
        } catch (Exception e) {
            onError(e);
            return;
        }
        done(result);
    }

    protected void done(Object result) {
        onDone(result);
    }

    protected void onDone(Object result) {
        if (whenDone != null) {
            whenDone.run();
        }
    }

    protected void onError(Throwable t) {
        // A user cancel is an expected end, so only other failures are shown.
        if (!(t instanceof UserCancelException)) {
            FileUtil.showError(t, null);
        }
    }

    /**
     * Usually called from the worker thread; the dialog label is changed through invokeLater so
     * that Swing work stays on the event thread.
     */
    public void setStatus(String status) {
        StatusBar.getInstance().showStatus(status, 0, true);
        if (cancellable) {
            EventQueue.invokeLater(new ProgressDialogUpdater(status));
        }
    }

    public void advance() throws UserCancelException {
        count++;
        checkCancelled();
    }

    public void checkCancelled() throws UserCancelException {
        if (cancelled) {
            throw new UserCancelException();
        }
    }

    public void cancelTask() {
        cancelled = true;
    }

    /**
     * Builds and shows the progress dialog over the first frame, unless the task already ended.
     */
    final class ProgressDialogStarter implements Runnable {

        public void run() {
            // The work may finish before this queued runnable runs; building the dialog then would
            // leave it open with nothing to dispose it.
            if (isDone()) {
                return;
            }
            dialog = new JDialog(frames[0], "Please Wait");
            dialogLabel = new JLabel("Working...");
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(dialogLabel, BorderLayout.CENTER);
            panel.add(new JButton(new CancelAction()), BorderLayout.SOUTH);
            dialog.setContentPane(panel);
            dialog.setSize(400, 120);
            dialog.setLocationRelativeTo(frames[0]);
            dialog.setVisible(true);
        }
    }

    final class ProgressDialogUpdater implements Runnable {
        private String status;

        ProgressDialogUpdater(String status) {
            this.status = status;
        }

        public void run() {
            // An update arriving before the dialog exists is dropped, and the label keeps its
            // first text.
            if (dialogLabel != null) {
                dialogLabel.setText(status);
            }
        }
    }

    final class CancelAction extends AbstractAction {

        CancelAction() {
            super("Cancel");
        }

        public void actionPerformed(ActionEvent e) {
            cancelTask();
            // Disabling the button keeps repeated clicks from doing anything while the worker
            // reaches its next check.
            setEnabled(false);
        }
    }
}
