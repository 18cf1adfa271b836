/*
 * Keeps the quest progress of one player as four insertion-ordered synchronized sets of quest ids:
 * received, completed, cancelled and failed. giveQuest puts an id into the received set, and
 * moveQuest moves it from there into one end-state set. getQuestState turns set membership into a
 * status string.
 */
package ru.ixsavio.msb3.api.player.defaults;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;

@Getter
public class PlayerQuestContext extends PlayerContext {

    private final Set<String> receivedQuests = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<String> completedQuests = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<String> cancelledQuests = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<String> failedQuests = Collections.synchronizedSet(new LinkedHashSet<>());

    public PlayerQuestContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {

    }

    @Override
    public void dispose() {

    }

    public void giveQuest(String questId) {
        // Giving a quest that is already received leaves the set unchanged.
        receivedQuests.add(questId);
    }

    public boolean completeQuest(String questId) {
        return moveQuest(questId, completedQuests);
    }

    public boolean cancelQuest(String questId) {
        return moveQuest(questId, cancelledQuests);
    }

    public boolean failQuest(String questId) {
        return moveQuest(questId, failedQuests);
    }

    /**
     * Returns false and changes nothing unless the id is currently received, so a quest can be
     * ended only once per giveQuest.
     */
    private boolean moveQuest(String questId, Set<String> target) {
        if (!receivedQuests.remove(questId)) return false;
        target.add(questId);
        return true;
    }

    /**
     * Received is checked first, so an id held in both received and an end-state set reports
     * "received"; an id found in no set reports "not received".
     */
    public String getQuestState(String questId) {
        if (receivedQuests.contains(questId)) return "received";
        if (completedQuests.contains(questId)) return "completed";
        if (cancelledQuests.contains(questId)) return "cancelled";
        if (failedQuests.contains(questId)) return "failed";
        return "not received";
    }
}
