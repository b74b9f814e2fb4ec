/*
 * Carries a task's type and result between tasks, events and the service. As a Parcelable it can
 * cross Android components, writing just two ints: the type id, then the result id. A new instance
 * starts with result undefined.
 */
package com.torbetia.alexandrov.library.tasks.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DataTaskData implements Parcelable {
	private TaskType m_type;
	private TaskResult m_result;

	public DataTaskData(TaskType i_type) {
		m_type = i_type;
		m_result = TaskResult.undefined;
	}

	public DataTaskData(DataTaskData i_info) {
		m_type = i_info.m_type;
		m_result = i_info.m_result;
	}

	public TaskType getTaskType() {
		return m_type;
	}

	public TaskResult getTaskResult() {
		return m_result;
	}

	public void setTaskResult(TaskResult i_result) {
		m_result = i_result;
	}

	@Override
	public String toString() {
		return "DownloadTaskData{" +
				"type = " + m_type +
				" | result = " + m_result + "}";
	}

	/**
	 * Measures the size of a serialized copy, two 4-byte ints, in a temporary Parcel that is
	 * recycled before returning.
	 */
	public int getParcelSize() {
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		int size = parcel.dataSize();
		parcel.recycle();

		return size;
	}

    /**
     * The ids also fix the order DataTask.compareTo gives: app info first, then the file db, then
     * the content downloads.
     */
    public enum TaskType {
		PreDownloadAppInfo(1),
		DownloadAppInfo(20),
		DownloadFileDb(40),

		DownloadAds(51), DownloadBooks(52), DownloadFanfics(53), DownloadApplications(54);

		private int m_id;

		TaskType(int i_id) {
			m_id = i_id;
		}

		public int toInt() {
			return m_id;
		}

		/**
		 * Returns null for an id with no matching constant.
		 */
		public static TaskType fromInt(int i_int) {
			for (TaskType type : TaskType.values()) {
				if (type.m_id == i_int)
					return type;
			}
			return null;
		}
	}

    public enum TaskGroup {
		Reading, Downloading
	}

    public enum TaskResult {
		undefined(0), Unnecessary(1), Success(2), Fail(3);

		private int m_id;

		TaskResult(int i_id) {
			m_id = i_id;
		}

		public int toInt() {
			return m_id;
		}

		public static TaskResult fromInt(int i_int) {
			for (TaskResult result : TaskResult.values()) {
				if (result.m_id == i_int)
					return result;
			}
			return null;
		}
	}

	// Parcelable
	protected DataTaskData(Parcel in) {
		// Reads in the same order writeToParcel writes; an unknown id becomes null.
		m_type = TaskType.fromInt(in.readInt());
		m_result = TaskResult.fromInt(in.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_type.toInt());
		dest.writeInt(m_result.toInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<DataTaskData> CREATOR = new Creator<DataTaskData>() {
		@Override
		public DataTaskData createFromParcel(Parcel in) {
			return new DataTaskData(in);
		}

		@Override
		public DataTaskData[] newArray(int size) {
			return new DataTaskData[size];
		}
	};
}
