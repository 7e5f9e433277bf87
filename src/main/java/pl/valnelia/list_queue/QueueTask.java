/*
 * An AsyncTask that records its list position and queue. executeForQueue stores the params and
 * position before handing the task to the queue. Both normal completion and cancellation call
 * onTaskEnded, so the slot is freed either way.
 */
package pl.valnelia.list_queue;

import android.os.AsyncTask;

public class QueueTask<E, F, G> extends AsyncTask<E, F, G> {
    public E[] params;
    protected int position = -1;
    protected ListTaskQueue queue = null;


    public int getPosition(){
        return position;
    }

    @Override
    protected G doInBackground(E... params) {
        return null;
    }

    @Override
    protected void onPostExecute(G result) {
        if(queue!=null)
            queue.onTaskEnded(this);
    }

    @Override
    protected void onCancelled() {
        if(queue!=null)
            queue.onTaskEnded(this);
    }

    public void executeForQueue(ListTaskQueue queue, int position,  E... params){
        this.queue = queue;
        this.params = params;
        this.position = position;
        if(this.queue!=null)
            this.queue.executeTask(this);
    }

}
