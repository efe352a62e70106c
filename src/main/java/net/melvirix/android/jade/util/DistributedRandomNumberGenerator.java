package net.melvirix.android.jade.util;

import java.util.ArrayList;
import java.util.Random;

/**
 * Draws one of the added numbers at random, each in proportion to its weight.
 */
public class DistributedRandomNumberGenerator {

    private final ArrayList<Integer> mNumbers = new ArrayList<>();
    private final ArrayList<Double> mWeights = new ArrayList<>();
    private double mTotalWeight = 0;
    private final Random mRandom = new Random();

    /**
     * A negative weight counts as 0.
     */
    public void addNumber(int value, double weight) {
        weight = Math.max(0, weight);
        mNumbers.add(value);
        mWeights.add(weight);
        mTotalWeight += weight;
    }

    /**
     * Returns 0 when nothing was added or every weight is 0.
     */
    public int getDistributedRandomNumber() {
        if(mTotalWeight <= 0) return 0;
        double r = mRandom.nextDouble() * mTotalWeight;
        for(int i = 0; i < mNumbers.size(); i++) {
            r -= mWeights.get(i);
            if(r < 0) return mNumbers.get(i);
        }
        // Rounding can leave r at 0: the last number with a weight is picked.
        for(int i = mNumbers.size() - 1; i >= 0; i--) {
            if(mWeights.get(i) > 0) return mNumbers.get(i);
        }
        return 0;
    }
}
