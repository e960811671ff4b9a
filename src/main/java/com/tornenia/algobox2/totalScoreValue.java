package com.tornenia.algobox2;

// Ordered from worst to best; totalScoreCalculator relies on this order.
enum totalScoreValue {
    Bad,
    Medium,
    Good
}
