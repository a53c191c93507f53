package com.britelix.utils;

import java.util.ArrayDeque;

/**
 * Download queue of the file list. The capacity is only a sizing hint: the caller evicts by itself,
 * so adding never fails. pollFirst and pollLast give null when empty. Callers lock it themselves.
 */
public class Deque<T> extends ArrayDeque<T> {

    /**
     * Zero or negative capacities become 1. Like any ArrayDeque, it rejects null elements.
     */
    public Deque(int capacity) {
        super(Math.max(capacity, 1));
    }
}
