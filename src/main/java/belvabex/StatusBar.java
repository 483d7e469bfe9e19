/*
 * A single shared status bar with a BusyIndicator and a text label. showStatus may be called from
 * any thread and runs applyStatus on the event dispatch thread. applyStatus sets the text and
 * shows or hides the indicator, and for a positive duration starts a one-shot Swing timer whose
 * actionPerformed clears both. Only the duration's sign matters: any positive value clears after
 * the fixed 3000 ms.
 */
package belvabex;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import swingtask.BusyIndicator;

/**
 * Status bar with a busy indicator; timed messages clear after three seconds
 */
public class StatusBar extends JPanel implements ActionListener {
   
   private BusyIndicator indicator;
   private Timer timer;
   private JLabel label;
   /**
    * Created eagerly when the class loads, so getInstance always returns this one object.
    */
   private static StatusBar instance = new StatusBar();

   private StatusBar() {
      setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
      indicator = new BusyIndicator();
      indicator.setPreferredSize(new Dimension(24, 24));
      add(indicator);
      label = new JLabel();
      add(label);
      setPreferredSize(new Dimension(100, 21));
      // Fires once, 3000 ms after start, on the event dispatch thread.
      timer = new Timer(3000, this);
      timer.setRepeats(false);

      setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
   }

   /**
    * Shows a status message; may be called from any thread
    */
   public final void showStatus(String status, int howLong, boolean animate) {
      if(EventQueue.isDispatchThread()) {
          applyStatus(status, howLong, animate);
      } else {
         EventQueue.invokeLater(new StatusUpdater(this, status,
                 howLong, animate) );
      }
   }

   final void applyStatus(String status, int lengthSeconds, boolean animate) {
      // Cancels a pending clear. A timed message followed by one with duration 0 therefore stays
      // on screen.
      if(timer.isRunning())
          timer.stop();
      if(animate) {
         indicator.setVisible(true);
         // Revalidate because showing or hiding the indicator changes the FlowLayout.
         this.revalidate();
         indicator.start();
      } else {
         indicator.setVisible(false);
         this.revalidate();
         indicator.stop();
      }
      label.setText(status);
      if(lengthSeconds > 0) {
          // The timer was stopped at the top, so the start branch is the one taken here.
          if(timer.isRunning()) {
              timer.restart();
          } else {
              timer.start();
          }
      }
   }

   public static synchronized StatusBar getInstance() {
       return instance;
   }

   /**
    * Stops and hides the indicator only if it is running, then empties the label.
    */
   public void actionPerformed(ActionEvent evt) {
       if(indicator.isRunning()) {
           indicator.stop();
           indicator.setVisible(false);
           this.revalidate();
       }
       label.setText("");
   }
}
