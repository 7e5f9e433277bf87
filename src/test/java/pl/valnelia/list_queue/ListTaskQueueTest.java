/*
 * Robolectric tests of ListTaskQueue: at most the given number of tasks run at once, only the
 * newest waiting tasks are kept, a waiting task starts as one ends, and removeNotNeededTasks
 * cancels or drops tasks outside the given range. Tasks run inline, so ran shows start order at
 * once.
 */
package pl.valnelia.list_queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListTaskQueueTest {
	final List<Object> ran = new ArrayList<>();

	class Task extends QueueTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			ran.add(params[0]);
			return null;
		}
	}

	@Before
	public void runInline() {
		// doInBackground runs on the calling thread, while task completions still wait for the
		// main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private List<Task> queueFive(ListTaskQueue queue) {
		List<Task> tasks = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			Task t = new Task();
			tasks.add(t);
			t.executeForQueue(queue, i, "t" + i);
		}
		return tasks;
	}

	@Test
	public void runsAtMostNKeepsNewestWaitingAndStartsOneWhenATaskEnds() {
		ListTaskQueue queue = new ListTaskQueue(2, 2);
		List<Task> t = queueFive(queue);
		// With (2, 2), t0 and t1 run, t2 is dropped and t4, t3 wait.
		assertEquals(List.of(t.get(1), t.get(0)), queue.activated);
		assertEquals(List.of(t.get(4), t.get(3)), queue.waiting);
		assertEquals(List.of("t0", "t1"), ran);

		shadowOf(Looper.getMainLooper()).idle();
		// Each completion frees a slot, so t4 starts and then t3.
		assertEquals(List.of("t0", "t1", "t4", "t3"), ran);
		assertTrue(queue.activated.isEmpty() && queue.waiting.isEmpty());
	}

	@Test
	public void tasksOutsideTheVisibleRangeAreDroppedOrCancelled() {
		ListTaskQueue queue = new ListTaskQueue(2, 3);
		List<Task> t = queueFive(queue);
		queue.removeNotNeededTasks(3, 1, 2);
		assertTrue(t.get(0).isCancelled());
		// t0 is cancelled, t4 is removed, and t3 and t2 still wait.
		assertEquals(List.of(t.get(3), t.get(2)), queue.waiting);

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("t0", "t1", "t3", "t2"), ran);
		assertTrue(queue.activated.isEmpty());
	}
}
