/*
 * Checks that polling an empty Deque from either end gives null, and that three adds still succeed
 * on one constructed with 1.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DequeTest {

    @Test
    public void pollsGiveNullWhenEmptyAndAddingNeverFails() {
        Deque<String> deque = new Deque<String>(1);
        assertNull(deque.pollFirst());
        assertNull(deque.pollLast());
        deque.addFirst("a");
        deque.addFirst("b");
        deque.addLast("c");
        // addFirst put "b" ahead of "a", so the front is "b" while "c" sits at the back.
        assertEquals("b", deque.pollFirst());
        assertEquals("c", deque.pollLast());
    }
}
