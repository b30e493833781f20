package cnrg.itx.datax.jaudio;

/**
 * A producer thread pushes three frames; the consumer takes each with WaitAndPop.
 */
public class QueueExample
{
    public static void main(String[] args) throws InterruptedException
    {
        Queue queue = new Queue();
        Thread producer = new Thread(() -> {
            for (int i = 1; i <= 3; i++)
                queue.Push("frame " + i);
        });
        producer.start();
        for (int i = 0; i < 3; i++)
            System.out.println("took " + queue.WaitAndPop());
        producer.join();
        System.out.println("left in queue: " + queue.Size());
    }
}
