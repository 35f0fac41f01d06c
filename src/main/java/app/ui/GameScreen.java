/*
 * Two modes share the key handler and paint. Before seating, keys edit the focused name or
 * password field, and FIRE on the password starts run on a new thread. Once run has sat down, keys
 * move the bet counter and FIRE releases the waiting run loop. run and the UI thread meet through
 * player.actionPending and this object's monitor: run waits while the flag is set, and keyPressed
 * clears it and notifies. Any exception in run drops back to the login form with the error message
 * as status.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.poker.network.TableProtocol;
import base.GameCanvas2;
import com.magmic.poker.PlayerState;
import ui.AnimatedCounter;
import ui.Assets;
import ui.TableState;

/**
 * The game screen: logs in with a name and a password, sits at the first table, then shows the
 * seats, the player's cards, the last chat line and the bet, and bets with FIRE on the player's turn.
 */
public class GameScreen extends GameCanvas2 implements Runnable {

    private final TableProtocol protocol = TableProtocol.getInstance();
    private final PlayerState player = PlayerState.getInstance();
    private final TableState table = TableState.getInstance();
    private final Image background = Assets.loadImage(5);
    private final Image unknownAvatar = Assets.loadImage(21);
    private final int font = Assets.getFont(1, 0, 0);
    private final int smallFont = Assets.getFont(4, 0, 0);
    private final MultiTapField[] fields = new MultiTapField[2];
    private final AnimatedCounter bet;
    /**
     * One flag per seat, true once a name there has had its avatar asked for; it is cleared when
     * the seat empties, so a new occupant is asked again.
     */
    private final boolean[] avatarAsked = new boolean[6];
    private int focus;
    private boolean seated;
    /**
     * While this is non-null and the player is not yet seated, keys are ignored; run clears it on
     * failure so that FIRE can log in again.
     */
    private Thread thread;
    private String status = "Name, then password";

    public GameScreen() {
        int width = getWidth() - 20;
        for (int i = 0; i < 2; i++) {
            // Both fields sit at x 10 with a width 20 less than the screen, the name at y 40 and
            // the password at y 70, each taking up to 16 characters.
            fields[i] = new MultiTapField("", 16, 10, 40 + i * 30, width, 20, font, 0);
            fields[i].setColor(0x003018);
            fields[i].setBorderColor(0xFFFFFF);
        }
        bet = new AnimatedCounter(this, Assets.getFont(2, 0, 0));
        bet.setLabel("Bet ");
        // Registering the screen lets TableState repaint it when chat, avatars or action results
        // arrive.
        table.canvas = this;
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        if (seated) {
            if (action == FIRE && player.actionPending) {
                player.actionPending = false;
                player.error = false;
                synchronized (this) {
                    notify();
                }
            } else {
                bet.startAnimation(action);
            }
        } else if (thread == null) {
            // Digit keys go to the field even if the handset maps them to FIRE, so only a
            // non-digit FIRE advances the form.
            if (key >= KEY_NUM0 && key <= KEY_NUM9 || action != FIRE) {
                fields[focus].handleKey(action, key);
            } else if (focus == 0) {
                focus = 1;
            } else {
                status = "Logging in";
                thread = new Thread(this);
                thread.start();
            }
        }
        repaint();
    }

    protected void keyReleased(int key) {
        bet.stopAnimation(getGameAction(key));
    }

    public void run() {
        try {
            protocol.sendStrings(fields[0].getText(), fields[1].getText());
            protocol.sendAck();
            protocol.sendInt(protocol.seatIds[0]);
            protocol.sendByte(0);
            seated = true;
            status = null;
            for (;;) {
                protocol.readUntil(18);
                for (int i = 0; i < 6; i++) {
                    if (player.names[i] != null && !avatarAsked[i]) {
                        protocol.sendAmount(i, unknownAvatar.getWidth(), unknownAvatar.getHeight());
                    }
                    avatarAsked[i] = player.names[i] != null;
                }
                int chips = player.chips[player.playerSeat];
                // The last argument is the current bet capped at the seat's chips: a bet of 1000
                // against 800 chips gives 800.
                bet.configure(0, chips, -1, Math.min(bet.getValue(), chips));
                repaint();
                // Waits on this object until keyPressed clears actionPending on FIRE; if nothing
                // is pending after the read, the action goes out at once.
                synchronized (this) {
                    while (player.actionPending) {
                        wait();
                    }
                }
                protocol.sendAction((byte) 0, false, bet.getValue());
            }
        } catch (Exception e) {
            // Returns to the login form with the protocol's error text, and the fields keep what
            // was typed.
            status = protocol.getErrorMessage();
            seated = false;
            focus = 0;
            thread = null;
            repaint();
        }
    }

    // AnimatedCounter flushes the off-screen buffer: draw the screen into it first.
    public void flushGraphics() {
        paint(getGraphics());
        super.flushGraphics();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        String line = player.error ? protocol.getErrorMessage() : status;
        if (line != null) {
            BitmapFont.drawString(g, smallFont, line, w / 2, h - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (!seated) {
            BitmapFont.drawString(g, font, "Log in", w / 2, 10, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < 2; i++) {
                fields[i].setShowBorder(focus == i);
                fields[i].paint(g);
            }
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            if (player.names[i] == null) {
                continue;
            }
            // Seats 0 to 2 fill the left column and seats 3 to 5 the right, 28 pixels apart: seat
            // 4 lands at x w/2+2, y 30.
            int x = i < 3 ? 2 : w / 2 + 2, y = 2 + i % 3 * 28;
            Image avatar = table.avatars[i] != null ? table.avatars[i] : unknownAvatar;
            g.drawImage(avatar, x, y, Graphics.TOP | Graphics.LEFT);
            sb.setLength(0);
            // A leading '+' marks the seat to act and a 'D' marks the hand seat; otherwise each is
            // a space, so the names line up.
            sb.append(i == player.turnSeat ? '+' : ' ').append(i == player.handSeat ? 'D' : ' ').append(player.names[i]);
            BitmapFont.drawString(g, smallFont, sb.toString(), x + 26, y, Graphics.TOP | Graphics.LEFT);
            sb.setLength(0);
            Assets.appendAmount(sb, player.chips[i]);
            BitmapFont.drawString(g, smallFont, sb.toString(), x + 26, y + 10, Graphics.TOP | Graphics.LEFT);
        }

        sb.setLength(0);
        for (int i = 0; i < 2; i++) {
            int card = protocol.slotGrid[0][i].card;
            // Cards run from 1 to 52, rank first and then suit in blocks of 13. Card 14 gives
            // index 0 for 'A' and index 1 for 'D', so it shows as "AD"; a card of 0 or less is not
            // drawn.
            if (card > 0) {
                sb.append("A23456789TJQK".charAt((card - 1) % 13)).append("CDHS".charAt((card - 1) / 13)).append(' ');
            }
        }
        BitmapFont.drawString(g, font, sb.toString(), 2, 90, Graphics.TOP | Graphics.LEFT);
        bet.draw(g, w - 2, 90, Graphics.TOP | Graphics.RIGHT);

        if (table.chatText != null) {
            // The chat text is wrapped to the screen width less 4 and drawn at 10 pixels per line
            // from y 108.
            String[] lines = BitmapFont.splitLines(table.chatText, BitmapFont.getLineBreaks(table.chatText, smallFont, w - 4, false));
            for (int i = 0; i < lines.length; i++) {
                BitmapFont.drawString(g, smallFont, lines[i], 2, 108 + i * 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
