/*
 * Holds application-wide event channels as static Observable instances. A component adds an
 * Observer to one of the fields, and any other component calls emit on that field to notify it.
 * Signal carries no payload, while ValueSignal passes one value to its observers.
 */
package com.velnovel.android.mdm.events;

import com.velnovel.android.mdm.plan.PlanSnapshot;

import java.util.Observable;

/**
 * A collection of singletons for receiving and emitting application-wide events
 */
public final class AppEvents
{
	public static final Signal refreshSignal = new Signal();

	public static final ValueSignal<Integer> dialogEvent = new ValueSignal<Integer>();
	
	public static final ValueSignal<String> backupSuccessEvent = new ValueSignal<String>();

	public static final ValueSignal<String> backupFailEvent = new ValueSignal<String>();

	public static final ValueSignal<String> importSuccessEvent = new ValueSignal<String>();

	public static final ValueSignal<String> importFailEvent = new ValueSignal<String>();

	public static final Signal plansRefresh = new Signal();

	public static final Signal notificationsRefresh = new Signal();

	public static final Signal workflowsRefresh = new Signal();

	public static final Signal usageRefresh = new Signal();

	public static final Signal connectivityRefresh = new Signal();

	public static final Signal accountRefresh = new Signal();

	public static final Signal startupDone = new Signal();

	public static final Signal shutdownRequested = new Signal();

	public static final ValueSignal<PlanSnapshot> notificationTypeEvent = new ValueSignal<PlanSnapshot>();

	/**
	 * Observable subclass with no changed data
	 */
	public static final class Signal extends Observable
	{
		/** Trigger the signal */
		public final void emit()
		{
			// Observable.notifyObservers does nothing unless the changed flag is set, so it is set
			// on every emit; notifying then clears it and calls the observers synchronously on the
			// emitting thread.
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Observable subclass parameterized with changed data
	 *
	 * @param <T> The data type
	 */
	public static final class ValueSignal<T> extends Observable
	{
		/** Trigger the signal */
		public final void emit(T registered)
		{
			setChanged();
			// The value arrives as the second argument of each Observer's update call.
			notifyObservers(registered);
		}
	}
}
