package com.alrevo.game;

import kotlin.jvm.functions.Function2;

// Checks one certificate requirement against the stats, chosen by kind.
public final class CertificateCheck implements Function2 {
    public final int kind;

    public CertificateCheck(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        boolean met;
        // Kinds 0–4 pick solve-count checks and 5–6 streak checks. Any other value, including
        // negatives and 7, runs the 30-day streak check, so a bad kind never fails.
        switch (kind) {
            case 0:
                // p1 must be a MathStats and p2 an Integer for every kind, or the cast throws.
                met = Certificate.meetsSolve10((MathStats) p1, (Integer) p2);
                break;
            case 1:
                met = Certificate.meetsSolve50((MathStats) p1, (Integer) p2);
                break;
            case 2:
                met = Certificate.meetsSolve100((MathStats) p1, (Integer) p2);
                break;
            case 3:
                met = Certificate.meetsSolve250((MathStats) p1, (Integer) p2);
                break;
            case 4:
                met = Certificate.meetsSolve500((MathStats) p1, (Integer) p2);
                break;
            case 5:
                met = Certificate.meetsStreak3((MathStats) p1, (Integer) p2);
                break;
            case 6:
                met = Certificate.meetsStreak7((MathStats) p1, (Integer) p2);
                break;
            default:
                met = Certificate.meetsStreak30((MathStats) p1, (Integer) p2);
                break;
        }
        return met;
    }
}
