/*
 * Keeps a shared static list of prizes whose scratch-card status can be changed by list position,
 * and can log every prize.
 */
package com.quavivia.mobile.rehau.coredata;

import com.quavivia.mobile.rehau.datatypes.Prize;

import java.util.ArrayList;
import java.util.List;

public class UnrevealedPrizes {

    private static String LOG   = "UnrevealedPrizes";
    public static List<Prize> prizeListUnrevealed = new ArrayList<Prize>();

    /**
     * Passes the fixed status 4466 to the two-argument overload.
     */
    public static void changeState(int position) {
        changeState(position, 4466);
    }

    public static void changeState(int position, int state) {
        sLog.w(LOG, "position=" + position + ", state=" + state);
        // position must be a valid index, or List.get throws IndexOutOfBoundsException.
        Prize prize = prizeListUnrevealed.get(position);
        prize.setScratchCardStatus(state);
        // Writes back the same object that was just changed in place.
        prizeListUnrevealed.set(position, prize);
        return;
    }

    public static void LogString() {
        Prize prize;
        for (int i = 0; i < prizeListUnrevealed.size(); i++) {
            prize = prizeListUnrevealed.get(i);
            sLog.w(LOG, "i="  + i + ", prize=" + prize.toString());
        }
        return;
    }
}
