/*
 * Schedules an entity's actions: one current action plus a FIFO queue of planned ones, where
 * switching ends the old action and starts the new one only while the actor is active.
 */
package ru.ixsavio.msb3.api.ai;

import java.util.Collection;
import java.util.LinkedList;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import ru.ixsavio.msb3.api.ai.action.Action;
import ru.ixsavio.msb3.api.entity.EntityAI;

@RequiredArgsConstructor
public class Actor {

    @Getter
    private final EntityAI entity;

    /**
     * When false, actions still become current but their start and stop hooks are skipped.
     */
    @Getter @Setter
    private boolean active = false;

    @Getter
    private Action currentAction;

    private final LinkedList<Action> plannedActions = new LinkedList<>();

    private void tryStartAction(Action action) {
        if (isActive()) action.start(this, entity);
    }

    private void tryEndAction(Action action) {
        if (isActive()) action.stop(this, entity);
    }

    public void setCurrentAction(Action newAction) {
        if (currentAction != null) tryEndAction(currentAction);
        currentAction = newAction;
        if (newAction != null) tryStartAction(newAction);
    }

    public void setCurrentActionAndRememberPrev(Action newAction) {
        // Putting the interrupted action at the queue front makes the next useNextAction resume it
        // before older planned actions.
        if (currentAction != null) plannedActions.addFirst(currentAction);
        setCurrentAction(newAction);
    }

    public void useNextAction() {
        // Skips planned actions that cannot start and switches to the first one that can
        while (true) {
            // Actions that fail canStart are removed from the queue, not retried; if none can
            // start, the current action stays as it was.
            var action = plannedActions.poll();
            if (action == null) break;
            if (!action.canStart(this, entity)) continue;
            setCurrentAction(action);
            break;
        }
    }

    public void addNextAction(Action action) {
        plannedActions.add(action);
        // An idle actor begins the newly queued action at once.
        if (currentAction == null) useNextAction();
    }

    public Collection<Action> getPlannedActions() {
        return plannedActions;
    }
}
