/*
 * Limits how many QueueTask instances run at once for list rows. Extra tasks wait in a bounded
 * list, and tasks whose positions leave the visible range are dropped. executeTask starts a task
 * or parks it. Each finished or cancelled task calls onTaskEnded, which frees its slot and starts
 * a waiting task. removeNotNeededTasks sets the range, then cancels running tasks or drops waiting
 * ones outside it.
 */
package pl.valnelia.list_queue;

import java.util.ArrayList;

public class ListTaskQueue {
    /**
     * Defaults that the two-argument constructor replaces.
     */
    protected int MAX_ACTIVATED = 5;
    protected int MAX_WATING = 10;

    /**
     * Both stay -1 until removeNotNeededTasks sets them.
     */
    protected int firstVisible = -1;
    protected int lastVisible = -1;

    protected ArrayList<QueueTask> activated = new ArrayList<QueueTask>();
    protected ArrayList<QueueTask> waiting = new ArrayList<QueueTask>();

    public ListTaskQueue(){

    }

    public ListTaskQueue(
            int maxActivated,
            int maxWaiting
    ){
        MAX_ACTIVATED = maxActivated;
        MAX_WATING =  maxWaiting;
    }


    protected boolean checkIfCanStart(){
        return activated.size()<MAX_ACTIVATED;
    }


    /**
     * The task is started with the params stored by executeForQueue. An AsyncTask can be executed
     * only once, so the same instance must not be queued twice.
     */
    protected void addToActivated(QueueTask qt){
        activated.add(0,qt);
        qt.execute(qt.params);
    }

    /**
     * The list is newest-first, so when it is full, index MAX_WATING-1 is the oldest and is
     * dropped. With a limit of 10, the eleventh call removes index 9.
     */
    protected void addToWaiting(QueueTask qt){
        if(waiting.size()>=MAX_WATING)
            waiting.remove(MAX_WATING-1);

        waiting.add(0,qt);
    }

    protected boolean checkIfUseless(QueueTask qt){
        int elPos = qt.getPosition();
        if(elPos<firstVisible || elPos>lastVisible)
            return true;
        else
            return false;
    }

    protected void removeUselessTasks(){
        //start removing activated */
        int size = activated.size();
        QueueTask task = null;
        for(int i=0;i<size; i++){
            task = activated.get(i);
            if(checkIfUseless(task)){
                // Cancel only requests cancellation; the task leaves activated later, through
                // onCancelled calling onTaskEnded.
                if(!task.isCancelled())
                    task.cancel(true);
            }
        }
        //end removing activated */

        //start removing waiting */
        size = waiting.size();
        task = null;
        for(int i=0;i<size; i++){
            task = waiting.get(i);
            if(checkIfUseless(task)){
                waiting.remove(i);
                // Step back so the element shifted into index i is checked too.
                i--;
                size--;
            }
        }
        //end removing waiting */
    }

    protected void swapFromWatingToActivatedIfCan(){
        if(waiting.size()>0){
            // Index 0 holds the most recently added waiting task.
            addToActivated(waiting.get(0));
            waiting.remove(0);
        }
    }

    /**
     * The range is widened to include awalibleMinPos: min(from, it) to max(to, it). For example,
     * 3, 10 and 20 give 3 to 20.
     */
    protected void setVisibleByPosition(int awalibleMinPos, int from, int to){
        if(from>awalibleMinPos)
            firstVisible = awalibleMinPos;
        else
            firstVisible = from;
        if(to<awalibleMinPos)
            lastVisible = awalibleMinPos;
        else
            lastVisible = to;
    }

    /**
     * dodaje do kolejki
     * @param qt
     */
    public void executeTask(QueueTask qt){
        if(checkIfCanStart())
            addToActivated(qt);
        else
            addToWaiting(qt);
    }

    /**
     * powinien bjc wywolywany na zakonczenie poprawne lub przez cancela
     * @param qt
     */
    public void onTaskEnded(QueueTask qt){
        activated.remove(qt);
        swapFromWatingToActivatedIfCan();
    }

    public void removeNotNeededTasks(int awalibleMinPos, int from, int to){
        setVisibleByPosition(awalibleMinPos, from, to);
        removeUselessTasks();
    }

}
