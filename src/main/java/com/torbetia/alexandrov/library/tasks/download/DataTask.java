/*
 * Base for background download tasks run as AsyncTasks. A subclass does its work in doInBackground
 * and returns an Event. onPostExecute publishes that event on EventBus, marks the task Completed
 * and notifies the DataService. Tasks are compared and ordered only by their task type id, so two
 * tasks of the same type are equal and sorting puts lower ids first.
 */
package com.torbetia.alexandrov.library.tasks.download;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.services.DataService;

public abstract class DataTask extends AsyncTask<Void, Void, Event> implements
        Comparable<DataTask> {
	protected DataService m_service;

	protected DataTaskData m_data;
	protected TaskState m_state;

	protected DataTask(@NonNull DataService i_service, @NonNull DataTaskData i_data) {
		m_service = i_service;
		// The task works on its own copy of the data, so the results it sets do not change the
		// caller's object.
		m_data = new DataTaskData(i_data);
		m_state = TaskState.Created;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DataTask) {
			final DataTask task = (DataTask) o;
			return m_data.getTaskType().toInt() == (task.m_data.getTaskType().toInt());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return String.valueOf(m_data.getTaskType().toInt()).hashCode();
	}

	/**
	 * Orders tasks by type id, so PreDownloadAppInfo (1) sorts before DownloadAppInfo (20). The
	 * ids are small, so the subtraction cannot overflow.
	 */
	@Override
	public int compareTo(@NonNull DataTask i_task) {
		return m_data.getTaskType().toInt() - i_task.m_data.getTaskType().toInt();
	}

	@Override
	protected void onPostExecute(Event i_event) {
		super.onPostExecute(i_event);
		EventBus.send(i_event);
		// The service is notified only after the event is sent and the state is Completed, so it
		// always sees a finished task.
		m_state = TaskState.Completed;
		m_service.downloadCompleted(m_data);
	}

	public AsyncTask<Void, Void, Event> startSerial() {
		m_state = TaskState.Started;
		return execute();
	}

	/**
	 * Unlike startSerial, which uses AsyncTask's default executor, this runs on the shared thread
	 * pool alongside other tasks.
	 */
	public AsyncTask<Void, Void, Event> startParallel() {
		m_state = TaskState.Started;
		return executeOnExecutor(THREAD_POOL_EXECUTOR, (Void) null);
	}

	public DataTaskData.TaskType getTaskType() {
		return m_data.getTaskType();
	}

	public TaskState getTaskState() {
		return m_state;
	}

	/** Whether the task's content has to be downloaded */
	protected abstract boolean isDownloadNecessary();

	/** Task needs a working internet connection during the execution */
	public abstract boolean isNetworkRequired();

	public abstract boolean isBlockingTask(DataTask i_task);

	public String getLog() {
		return getClass().getSimpleName();
	}

	public enum TaskState {
		Created(0), Started(1), Completed(2);

		private int m_id;

		TaskState(int i_id) {
			m_id = i_id;
		}

		public int toInt() {
			return m_id;
		}

		public static TaskState fromInt(int i_int) {
			for (TaskState state : TaskState.values()) {
				if (state.m_id == i_int)
					return state;
			}
			return null;
		}
	}
}
