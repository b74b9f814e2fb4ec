package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.tasks.download.DataTaskData;

/**
 * Sent through EventBus when a data task ends; carries the task's type and result.
 */
public class Event
{
    /**
     * Must not be null: getTaskType, getTaskResult and toString's caller rely on it.
     */
    protected final DataTaskData m_data;

    public Event(DataTaskData data)
    {
        m_data = data;
    }

    public DataTaskData.TaskType getTaskType()
    {
        return m_data.getTaskType();
    }

    public DataTaskData.TaskResult getTaskResult()
    {
        return m_data.getTaskResult();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{" + m_data + "}";
    }
}
