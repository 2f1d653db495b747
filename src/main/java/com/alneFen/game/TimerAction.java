/*
 * Runs one deferred MergeBoard transition on a java.util.Timer thread. The action code picks a
 * MergeBoard method. Most codes then switch GameView to the state stored in the board's
 * pendingArg. Code 0 leaves the state as it is, and code 1 switches to state 2.
 */
package com.alneFen.game;

import java.util.TimerTask;

final class TimerAction extends TimerTask
{
	private final byte action;
    final MergeBoard owner;
    
    /**
     * pendingArg is read when the task runs, not when it is created, so it must be set before the
     * timer fires.
     */
    TimerAction(final MergeBoard owner, final byte action) {
        super();
        this.owner = owner;
        this.action = action;
    }
    
    @Override
    public final void run() {
        switch (this.action) {
            case 2: {
                this.owner.onPause();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 6: {
                this.owner.startGame();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 10: {
                this.owner.restartBoard();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 7: {
                this.owner.finishRound();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 3: {
                this.owner.onWake();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 8: {
                this.owner.onStart();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 9: {
                this.owner.onResume();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 4: {
                this.owner.beginRound();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 5: {
                this.owner.openMainMenu();
                GameView.setState(this.owner.pendingArg);
                break;
            }
            case 0: {
                this.owner.openHelp();
                break;
            }
            case 1: {
                this.owner.openAbout();
                GameView.setState((byte)2);
                break;
            }
        }
        // This runs after every action code, including codes with no case, so the board's tick
        // resumes whatever was scheduled.
        MergeBoard.tickRunning = true;
    }
}
