/*
 * Checks Queue: FIFO order with Size and IsEmpty, that a pushed QueueElement pops as the very same
 * object, that WaitAndPop blocks a consumer thread until a push and that Close wakes it with null,
 * and that ITXException passes its message on.
 */
package cnrg.itx.datax.jaudio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import cnrg.itx.ITXException;

class QueueTest
{
    @Test
    void popsPushedObjectsInFifoOrder()
    {
        Queue q = new Queue();
        assertTrue(q.IsEmpty());
        q.Push("a");
        q.Push("b");
        q.Push("c");
        assertEquals(3, q.Size());
        assertFalse(q.IsEmpty());
        assertEquals("a", q.Pop());
        assertEquals("b", q.Pop());
        assertEquals("c", q.Pop());
        assertEquals(0, q.Size());
        assertTrue(q.IsEmpty());
        // Pop on an empty queue gives null instead of blocking or throwing.
        assertNull(q.Pop());
    }

    @Test
    void pushedElementPopsAsItself()
    {
        Queue q = new Queue();
        QueueElement first = new QueueElement();
        QueueElement second = new QueueElement();
        q.Push(first);
        q.Push(second);
        // assertSame: a pushed element must come back as itself, not inside another node.
        assertSame(first, q.Pop());
        assertSame(second, q.Pop());
    }

    @Test
    void waitAndPopBlocksUntilPushAndCloseWakesWithNull() throws Exception
    {
        Queue q = new Queue();
        BlockingQueue<Object> taken = new ArrayBlockingQueue<>(2);
        Thread consumer = new Thread(() -> {
            taken.add(q.WaitAndPop());
            Object afterClose = q.WaitAndPop();
            // ArrayBlockingQueue rejects null, so a null result is recorded as the text "null".
            taken.add(afterClose == null ? "null" : afterClose);
        });
        consumer.start();
        // Nothing arriving within 300 ms shows the consumer is still blocked on the empty queue.
        assertNull(taken.poll(300, TimeUnit.MILLISECONDS), "popped before any push");
        q.Push("x");
        assertEquals("x", taken.poll(5, TimeUnit.SECONDS));
        // wait until the consumer blocks again before closing
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s, because closing before the consumer blocks again would not test that
        // Close wakes a waiter.
        while (consumer.getState() != Thread.State.WAITING && System.currentTimeMillis() < end)
            Thread.sleep(10);
        q.Close();
        assertEquals("null", taken.poll(5, TimeUnit.SECONDS));
        consumer.join(5000);
    }

    @Test
    void exceptionKeepsItsMessage()
    {
        ITXException e = new ITXException("no line") { };
        assertEquals("no line", e.getMessage());
    }
}
