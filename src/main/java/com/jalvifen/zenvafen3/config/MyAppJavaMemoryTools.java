/*
 * Wraps app and library callbacks in delegating classes and registers those classes with the
 * memory-leak helper library. Each wrapper implements one callback interface and keeps the real
 * callback in a volatile field. Every callback method hands
 * InnerClassHelper.handleInnerClassInstanceTask a lambda that forwards to that field, so the
 * helper decides whether and when the forward runs. The helper also sets and reads per-wrapper
 * bookkeeping: a one-shot check task, a clearing flag, an implicit reference checker, a list of
 * reflected fields and a lifecycle object. The static block runs once, when the class is first
 * initialized, and must run before the helper goes looking for these wrappers.
 */
package com.jalvifen.zenvafen3.config;

import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.zenvafen.timsdk.MqttCustomMessage;
import com.zenvafen.timsdk.ResultCallback;
import com.zenvafen.timsdk.utils.MediaUtils;
import com.jalvifen.zenvafen3.business.OnWatchDataRefreshListener;
import com.jalvifen.zenvafen3.business.RemoteConfigHelper;
import com.jalvifen.zenvafen3.utils.DownloadManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static registration code and nested wrapper classes. Nothing here is instantiated
 * directly; the wrappers are created by passing the real callback to their constructors.
 */
public class MyAppJavaMemoryTools {
	static {
		//注册类使用情况
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyCountDownTimer.MyCountDownTimerDelegate.class);
		// Each wrapper class is registered with the helper. A wrapper that is missing from this
		// list is still a working forwarder, but the helper does not know about it.
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyDownloadListener.class);
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyMediaUtilsOnMediaListener.class);
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyIRequestCallback.class);
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyWatchDataRefreshListener.class);
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyAppUpdateListener.class);
		InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyDownloadHelperOnDownloadListener.class);

		// Writes straight into the helper's map, naming MyDownloadHelperOnDownloadListener as the
		// proxy for DownloadListenerAdapter. The key comes from getName, so for the nested class
		// it is the binary name, for example
		// com.jalvifen.zenvafen3.utils.DownloadManager$DownloadListenerAdapter. The adapter-typed
		// constructor of that wrapper matches this entry.
		registerProxyClass(DownloadManager.DownloadListenerAdapter.class,MyDownloadHelperOnDownloadListener.class);
	}


	/**
	 * Adds one entry to the helper's proxy map through reflection. The generic bound only asks
	 * that both classes share some supertype T, which is inferred from the arguments. HashMap.put
	 * replaces any earlier proxy registered under the same source class name.
	 */
	private static <T> void registerProxyClass(Class<? extends T >sourceClass,Class<? extends T> proxyClass){
		// The map is reached as a static field, which is why get is called with a null receiver
		// below.
		Field field = JavaReflectUtils.getField(InnerClassHelper.class, "proxyClassMap");
		try {
			((HashMap)field.get(null)).put(sourceClass.getName(),proxyClass);
		} catch (IllegalAccessException e) {
			// An IllegalAccessException is only printed. That registration is then skipped without
			// notice, and class initialization carries on with the rest.
			e.printStackTrace();
		}
	}

	// Calling this only loads the class, which runs the registrations above.
	public static void init() {}


	/**
	 * Forwards the three watch-data refresh events to a wrapped OnWatchDataRefreshListener, always
	 * through the helper. The remaining methods are plain storage for the state the helper keeps
	 * on each wrapper.
	 */
	public static class MyWatchDataRefreshListener implements OnWatchDataRefreshListener, InnerClassHelper.InnerClassTarget<OnWatchDataRefreshListener>, InnerClassHelper.LifeCycleObjectDirectGetter {
		/**
		 * Volatile, so a null written by clearInnerClassInstance on one thread is seen by a
		 * forwarded callback running on another thread.
		 */
		volatile OnWatchDataRefreshListener innerClassInstance;
		/**
		 * One-shot task given by the helper through setDelayCheckTask. notifyNeedCheck runs it and
		 * then drops it.
		 */
		Runnable delayCheckTask;
		/**
		 * Only stored and returned here. Any meaning it has comes from the helper that reads it.
		 */
		boolean needClearImplicitReferences;
		InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
		/**
		 * Reflected fields supplied by the helper. They are held here until
		 * clearInnerClassInstance nulls them.
		 */
		List<Field> implicitReferenceFields;
		/**
		 * Set through _setLifeCycleObject and dropped together with the wrapped instance on clear.
		 */
		Object lifeCycleObject;

		@Override
		public void onWatchListRefresh() {
			// The lambda captures the wrapper rather than the wrapped listener, so the forward
			// reads innerClassInstance when it runs, not when the event arrives.
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardWatchListRefresh();
			});
		}

		@Override
		public void onWatchInfoRefresh() {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardWatchInfoRefresh();
			});
		}

		@Override
		public void onWatchStateRefresh() {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardWatchStateRefresh();
			});
		}

		/**
		 * The wrapped listener is stored as given. Nothing is checked at construction time.
		 */
		public MyWatchDataRefreshListener(OnWatchDataRefreshListener innerClassInstance) {
			this.innerClassInstance = innerClassInstance;
		}

		/**
		 * Reaches the wrapped listener only through the current field value. Whether it is still
		 * set is governed by the helper's handling of the task.
		 */
		private void forwardWatchListRefresh(){
			this.innerClassInstance.onWatchListRefresh();
		}

		private void forwardWatchInfoRefresh(){
			this.innerClassInstance.onWatchInfoRefresh();
		}

		private void forwardWatchStateRefresh(){
			this.innerClassInstance.onWatchStateRefresh();
		}

		/**
		 * Releases the wrapped listener and the helper-supplied references. The delay task and the
		 * clearing flag are left as they are.
		 */
		@Override
		public void clearInnerClassInstance() {
			this.innerClassInstance = null;
			this.implicitReferenceChecker = null;
			this.implicitReferenceFields = null;
			this.lifeCycleObject = null;
		}

		@Override
		public OnWatchDataRefreshListener getInnerClassInstance() {
			return this.innerClassInstance;
		}

		@Override
		public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
			return this.implicitReferenceChecker;
		}

		@Override
		public List<Field> getImplicitReferenceFields() {
			return this.implicitReferenceFields;
		}


		@Override
		public boolean isNeedClearInnerClassInstanceImplicitReferences() {

			return this.needClearImplicitReferences;
		}


		@Override
		public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean needClear) {
			this.needClearImplicitReferences = needClear;
		}

		/**
		 * Runs a pending check at most once per setDelayCheckTask call, because the field is
		 * nulled after the run. If run throws, the null assignment is skipped and the same task
		 * runs again on the next call.
		 */
		@Override
		public void notifyNeedCheck() {
			if (this.delayCheckTask != null){
				this.delayCheckTask.run();
				this.delayCheckTask = null;
			}
		}

		/**
		 * Overwrites any task that has not run yet. Only the latest task is kept.
		 */
		@Override
		public void setDelayCheckTask(Runnable runnable) {
			this.delayCheckTask = runnable;
		}

		@Override
		public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker checker) {
			this.implicitReferenceChecker = checker;
		}

		@Override
		public void setImplicitReferenceFields(List<Field> list) {
			this.implicitReferenceFields = list;
		}

		/**
		 * Returns whatever was last set, or null after a clear.
		 */
		@Override
		public Object _getLifeCycleObject() {
			return this.lifeCycleObject;
		}

		@Override
		public void _setLifeCycleObject(Object lifeCycleObject) {
			this.lifeCycleObject = lifeCycleObject;
		}
	}

	/**
	 * Forwards the version-check result to a wrapped VersionCheckCallback through the helper.
	 * Apart from that it has the same bookkeeping as the other wrappers.
	 */
	public static class MyAppUpdateListener implements RemoteConfigHelper.VersionCheckCallback, InnerClassHelper.InnerClassTarget<RemoteConfigHelper.VersionCheckCallback>, InnerClassHelper.LifeCycleObjectDirectGetter {
		/**
		 * Volatile for the same reason as in the other wrappers: a clear made on one thread has to
		 * be visible to the thread that runs the forward.
		 */
		volatile RemoteConfigHelper.VersionCheckCallback innerClassInstance;
		Runnable delayCheckTask;
		boolean needClearImplicitReferences;
		InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
		List<Field> implicitReferenceFields;
		Object lifeCycleObject;

		@Override
		public void onVersionChecked(long versionCode, String packageUrl, String msg) {
			// versionCode, packageUrl and msg are captured by the lambda, so the values passed in
			// are the ones forwarded, even if the task runs later.
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardUpdate(versionCode,packageUrl,msg);

			});
		}

		/**
		 * The callback is stored without a check. A null only shows up when a forward runs.
		 */
		public MyAppUpdateListener(RemoteConfigHelper.VersionCheckCallback innerClassInstance) {
			this.innerClassInstance = innerClassInstance;
		}

		/**
		 * Passes the three values through unchanged.
		 */
		private void forwardUpdate(long versionCode,String packageUrl,String msg){
			this.innerClassInstance.onVersionChecked(versionCode,packageUrl,msg);
		}


		/**
		 * Same release as the other wrappers; the delay task and the flag stay set.
		 */
		@Override
		public void clearInnerClassInstance() {
			this.innerClassInstance = null;
			this.implicitReferenceChecker = null;
			this.implicitReferenceFields = null;
			this.lifeCycleObject = null;
		}

		@Override
		public RemoteConfigHelper.VersionCheckCallback getInnerClassInstance() {
			return this.innerClassInstance;
		}

		@Override
		public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
			return this.implicitReferenceChecker;
		}

		@Override
		public List<Field> getImplicitReferenceFields() {
			return this.implicitReferenceFields;
		}

		@Override
		public boolean isNeedClearInnerClassInstanceImplicitReferences() {
			return this.needClearImplicitReferences;
		}

		@Override
		public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean needClear) {
			this.needClearImplicitReferences = needClear;
		}


		/**
		 * Same one-shot rule as in the other wrappers: after a successful run, a second call does
		 * nothing until a new task is set.
		 */
		@Override
		public void notifyNeedCheck() {
			if (this.delayCheckTask != null) {
				this.delayCheckTask.run();
				this.delayCheckTask = null;
			}
		}

		@Override
		public void setDelayCheckTask(Runnable runnable) {
			this.delayCheckTask = runnable;
		}

		@Override
		public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker checker) {
			this.implicitReferenceChecker = checker;
		}

		@Override
		public void setImplicitReferenceFields(List<Field> list) {
			this.implicitReferenceFields = list;
		}

		@Override
		public Object _getLifeCycleObject() {
			return this.lifeCycleObject;
		}

		@Override
		public void _setLifeCycleObject(Object lifeCycleObject) {
			this.lifeCycleObject = lifeCycleObject;
		}
	}

	/**
	 * An Android CountDownTimer that reports to a TickCallback. For example, new
	 * MyCountDownTimer(3000, 1000, cb) calls onTick2 about once a second with the remaining
	 * milliseconds, then onFinish.
	 */
	public static class MyCountDownTimer extends CountDownTimer {

		/**
		 * May be null. Both overrides check it and skip the call when it is.
		 */
		TickCallback callback;

		/**
		 * millisInFuture and countDownInterval go to CountDownTimer unchanged.
		 */
		public MyCountDownTimer(long millisInFuture, long countDownInterval, TickCallback callback) {
			super(millisInFuture, countDownInterval);
			this.callback = callback;
		}

		/**
		 * Passes the framework's remaining time through unchanged as onTick2.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			// A null callback makes ticks silent, but the timer itself keeps running.
			if (this.callback != null) {
				this.callback.onTick2(millisUntilFinished);
			}

		}

		/**
		 * Same null guard as onTick, so a timer without a callback simply ends.
		 */
		@Override
		public void onFinish() {
			if (this.callback != null) {
				this.callback.onFinish();
			}
		}


		/**
		 * Receiver of timer events. Through MyCountDownTimerDelegate, a TickCallback can be handed
		 * to the timer behind the helper.
		 */
		public interface TickCallback {
			void onTick2(long time);
			void onFinish();

		}

		/**
		 * A TickCallback that forwards ticks and the finish event to a wrapped TickCallback
		 * through the helper. It sits between MyCountDownTimer and the real callback, and it is
		 * the first class registered in the static block.
		 */
		public static class MyCountDownTimerDelegate implements MyCountDownTimer.TickCallback, InnerClassHelper.InnerClassTarget<TickCallback>, InnerClassHelper.LifeCycleObjectDirectGetter {
			/**
			 * Volatile so that a clear made on another thread is seen by the forwarding lambdas.
			 */
			volatile TickCallback innerClassInstance;
			Runnable delayCheckTask;
			boolean needClearImplicitReferences;//需要删除内部类实例中的隐式引用

			InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
			List<Field> implicitReferenceFields;
			Object lifeCycleObject;
			/**
			 * No null check here; a null callback only fails when a forward runs.
			 */
			public MyCountDownTimerDelegate(MyCountDownTimer.TickCallback innerClassInstance) {
				this.innerClassInstance = innerClassInstance;
			}


			/**
			 * The remaining time is forwarded as received, with no conversion.
			 */
			private void forwardTick(long millisUntilFinished){
				this.innerClassInstance.onTick2(millisUntilFinished);
			}

			private void forwardFinish(){
				this.innerClassInstance.onFinish();
			}



			/**
			 * millisUntilFinished is final and captured by the lambda, so a deferred run still
			 * forwards this tick's value.
			 */
			@Override
			public void onTick2(final long millisUntilFinished) {
				// Each tick makes its own task. If a tick's task never runs, that tick is never
				// seen by the wrapped callback.
				InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
					this.forwardTick(millisUntilFinished);


				});
			}

			/**
			 * Unlike the other wrappers, this clear also drops the pending delay task, so a
			 * notifyNeedCheck after a clear does nothing.
			 */
			@Override
			public void clearInnerClassInstance() {
				this.innerClassInstance = null;
				this.implicitReferenceChecker = null;
				this.delayCheckTask = null;
				this.implicitReferenceFields = null;
				this.lifeCycleObject = null;
			}



			@Override
			public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
				return this.implicitReferenceChecker;
			}

			@Override
			public List<Field> getImplicitReferenceFields() {
				return this.implicitReferenceFields;
			}

			@Override
			public boolean isNeedClearInnerClassInstanceImplicitReferences() {
				return this.needClearImplicitReferences;
			}

			/**
			 * Runs and then discards the task. After clearInnerClassInstance there is nothing left
			 * to run.
			 */
			@Override
			public void notifyNeedCheck() {
				if (this.delayCheckTask != null){
					this.delayCheckTask.run();
					this.delayCheckTask = null;

				}
			}

			/**
			 * The finish event goes through the helper the same way as ticks do.
			 */
			@Override
			public void onFinish() {
				InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
					this.forwardFinish();


				});
			}

			@Override
			public TickCallback getInnerClassInstance() {
				return this.innerClassInstance;
			}

			@Override
			public void setDelayCheckTask(Runnable runnable) {
				this.delayCheckTask = runnable;
			}

			@Override
			public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean needClear) {
				this.needClearImplicitReferences = needClear;
			}

			@Override
			public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker checker) {
				this.implicitReferenceChecker = checker;
			}

			@Override
			public void setImplicitReferenceFields(List<Field> list) {
				this.implicitReferenceFields = list;
			}

			@Override
			public Object _getLifeCycleObject() {
				return this.lifeCycleObject;
			}

			@Override
			public void _setLifeCycleObject(Object lifeCycleObject) {
				this.lifeCycleObject = lifeCycleObject;
			}
		}


	}

	/**
	 * Forwards every OkDownload DownloadListener event to a wrapped listener through the helper.
	 * Only taskEnd is guarded against the wrapped listener having been cleared.
	 */
	public static class MyDownloadListener implements DownloadListener, InnerClassHelper.InnerClassTarget<DownloadListener>, InnerClassHelper.LifeCycleObjectDirectGetter {
		/**
		 * Read by each forward at run time. clearInnerClassInstance sets it to null.
		 */
		volatile DownloadListener innerClassInstance;
		Runnable delayCheckTask;
		boolean needClearImplicitReferences;
		InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
		List<Field> implicitReferenceFields;
		Object lifeCycleObject;
		/**
		 * The listener is stored as given. A null is not caught here.
		 */
		public MyDownloadListener(DownloadListener innerClassInstance) {
			this.innerClassInstance = innerClassInstance;

		}

		/**
		 * task, cause and realCause are captured for the deferred forward. realCause may be null,
		 * as the annotation allows.
		 */
		@Override
		public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardTaskEnd(task,cause,realCause);


			});
		}

		// A NullPointerException after the instance was cleared is swallowed.
		private void forwardTaskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause){
			try {
				this.innerClassInstance.taskEnd(task,cause,realCause);
			}catch (NullPointerException e){
				// The NullPointerException is rethrown while the instance is still set, so only a
				// failure after a clear is hidden. An NPE thrown by the wrapped listener itself
				// still propagates.
				if (this.innerClassInstance != null){
					throw e;
				}
			}
		}


		/**
		 * Goes through the same helper path as every other event.
		 */
		@Override
		public void taskStart(@NonNull DownloadTask task) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardTaskStart(task);


			});
		}

		/**
		 * Unlike forwardTaskEnd, this has no NullPointerException guard.
		 */
		private void forwardTaskStart(@NonNull DownloadTask task){
			this.innerClassInstance.taskStart(task);
		}

		/**
		 * The header map is passed by reference, not copied, so the wrapped listener sees the same
		 * map object.
		 */
		@Override
		public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardConnectTrialStart(task,requestHeaderFields);


			});
		}

		private void forwardConnectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields){
			this.innerClassInstance.connectTrialStart(task,requestHeaderFields);
		}

		@Override
		public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardConnectTrialEnd(task,responseCode,responseHeaderFields);


			});
		}

		private void forwardConnectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields){
			this.innerClassInstance.connectTrialEnd(task,responseCode,responseHeaderFields);
		}


		/**
		 * info and cause are forwarded as received, with no inspection.
		 */
		@Override
		public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardDownloadFromBeginning(task,info,cause);
			});
		}

		private void forwardDownloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause){
			this.innerClassInstance.downloadFromBeginning(task,info,cause);
		}
		@Override
		public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardDownloadFromBreakpoint(task,info);


			});
		}

		private void forwardDownloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info){
			this.innerClassInstance.downloadFromBreakpoint(task,info);
		}

		@Override
		public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardConnectStart(task,blockIndex,requestHeaderFields);


			});
		}

		private void forwardConnectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields){
			this.innerClassInstance.connectStart(task,blockIndex,requestHeaderFields);
		}

		@Override
		public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardConnectEnd(task, blockIndex, responseCode, responseHeaderFields);


			});
		}

		private void forwardConnectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields){
			this.innerClassInstance.connectEnd(task, blockIndex, responseCode, responseHeaderFields);
		}

		@Override
		public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardFetchStart(task, blockIndex, contentLength);


			});
		}

		private void forwardFetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength){
			this.innerClassInstance.fetchStart(task, blockIndex, contentLength);
		}

		/**
		 * Each progress event makes its own task, and increaseBytes is passed per call, not
		 * summed. For example, increments of 100 and 50 arrive as two calls.
		 */
		@Override
		public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardFetchProgress(task, blockIndex, increaseBytes);


			});
		}

		private void forwardFetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes){
			this.innerClassInstance.fetchProgress(task, blockIndex, increaseBytes);
		}

		@Override
		public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardFetchEnd(task, blockIndex, contentLength);


			});
		}

		private void forwardFetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength){
			this.innerClassInstance.fetchEnd(task, blockIndex, contentLength);
		}

		/**
		 * Clears the same four references as the other wrappers. The delay task and the flag are
		 * kept.
		 */
		@Override
		public void clearInnerClassInstance() {
			this.innerClassInstance = null;
			this.implicitReferenceFields = null;
			this.implicitReferenceChecker = null;
			this.lifeCycleObject = null;
		}

		@Override
		public DownloadListener getInnerClassInstance() {
			return this.innerClassInstance;
		}

		@Override
		public boolean isNeedClearInnerClassInstanceImplicitReferences() {
			return this.needClearImplicitReferences;
		}

		@Override
		public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean b) {
			this.needClearImplicitReferences = b;
		}

		@Override
		public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
			return this.implicitReferenceChecker;
		}

		@Override
		public List<Field> getImplicitReferenceFields() {
			return this.implicitReferenceFields;
		}

		/**
		 * One-shot run of the helper's pending task.
		 */
		@Override
		public void notifyNeedCheck() {
			if (this.delayCheckTask != null){
				this.delayCheckTask.run();
				this.delayCheckTask = null;
			}
		}

		@Override
		public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker) {
			this.implicitReferenceChecker = implicitReferenceChecker;
		}

		@Override
		public void setImplicitReferenceFields(List<Field> fields) {
			this.implicitReferenceFields = fields;
		}

		@Override
		public Object _getLifeCycleObject() {
			return this.lifeCycleObject;
		}

		@Override
		public void _setLifeCycleObject(Object lifeCycleObject) {
			this.lifeCycleObject = lifeCycleObject;
		}

		@Override
		public void setDelayCheckTask(Runnable delayCheckTask) {
			this.delayCheckTask = delayCheckTask;
		}
	}

	/**
	 * A RequestCallback subclass that wraps another RequestCallback, so it can be passed wherever
	 * a RequestCallback is expected. It forwards result and send-state events and copies the
	 * message id and JSON data between itself and the wrapped callback.
	 */
	public static class MyIRequestCallback<T> extends ResultCallback<T> implements InnerClassHelper.InnerClassTarget<ResultCallback<T>>, InnerClassHelper.LifeCycleObjectDirectGetter {
		/**
		 * Volatile; set to null by clearInnerClassInstance.
		 */
		volatile ResultCallback<T> innerClassInstance;
		Runnable delayCheckTask;
		boolean needClearImplicitReferences;
		InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
		List<Field> implicitReferenceFields;
		Object lifeCycleObject;
		/**
		 * Reads from the wrapped callback straight away, so a null argument fails here with a
		 * NullPointerException instead of later.
		 */
		public MyIRequestCallback(ResultCallback<T> innerClassInstance) {
			this.innerClassInstance = innerClassInstance;
			// Copies the timeout and request time so the wrapper reports the same values as the
			// callback it stands in for.
			this.setTimeout(this.innerClassInstance.getTimeout());
			this.setRequestTime(this.innerClassInstance.getRequestTime());
		}


		private void forwardResultHandler(ResultHandler<T> resultHandler){
			this.innerClassInstance.addResultHandler(resultHandler);
		}

		/**
		 * Even handler registration is routed through the helper, so a handler is added to the
		 * wrapped callback only if the task runs.
		 */
		@Override
		public void addResultHandler(final ResultHandler<T> resultHandler) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardResultHandler(resultHandler);


			});
		}

		private void forwardHandleResult(int code, final MqttCustomMessage message) {
			this.innerClassInstance.handleResult(code, message);
		}
		/**
		 * code and message are final and captured for the deferred forward.
		 */
		@Override
		public void handleResult(final int code, final MqttCustomMessage message) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardHandleResult(code,message);


			});
		}

		private void forwardResult(int code,Object data){
			// TextUtils.isEmpty treats both null and an empty string as missing. If the wrapped
			// callback has no id, it takes the wrapper's id; an existing id is kept.
			if (TextUtils.isEmpty(this.innerClassInstance.getMsgId())){
				this.innerClassInstance.setMsgId(this.getMsgId());
			}
			// Pulls the wrapped callback's JSON data into the wrapper before onResult runs. The
			// wrapper therefore holds the value as it was before the wrapped callback handled the
			// result.
			this.setJsonData(this.innerClassInstance.getJsonData());
			// The cast is unchecked because T is erased, so it cannot fail here. data already came
			// in as T through onResult.
			this.innerClassInstance.onResult(code,(T)data);
		}

		@Override
		public void onResult(final int code, final T data) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardResult(code, data);


			});
		}


		/**
		 * Uses the same message-id copy as forwardResult before the state change is reported.
		 */
		private void forwardSendState(int state) {
			if (TextUtils.isEmpty(this.innerClassInstance.getMsgId())){
				this.innerClassInstance.setMsgId(this.getMsgId());
			}
			this.innerClassInstance.onSendStateChanged(state);
		}

		/**
		 * The state is captured by value, so a deferred run forwards the state from this call.
		 */
		@Override
		public void onSendStateChanged(final int state) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardSendState(state);


			});
		}


		/**
		 * Before the reference is dropped, the wrapped callback has
		 * setDisableHandleResultOnUiThread(true) called on it. The null check keeps a second clear
		 * from dereferencing null.
		 */
		@Override
		public void clearInnerClassInstance() {
			if (this.innerClassInstance != null){
			  this.innerClassInstance.setDisableHandleResultOnUiThread(true);
			}
			// Dropped after the flag is set above. Reversing the two steps would make the flag
			// call hit null.
			this.innerClassInstance = null;
			this.implicitReferenceFields = null;
			this.implicitReferenceChecker = null;
			this.lifeCycleObject = null;
		}

		@Override
		public ResultCallback<T> getInnerClassInstance() {
			return this.innerClassInstance;
		}

		@Override
		public boolean isNeedClearInnerClassInstanceImplicitReferences() {
			return this.needClearImplicitReferences;
		}

		@Override
		public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean b) {
			this.needClearImplicitReferences = b;
		}


		@Override
		public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
			return this.implicitReferenceChecker;
		}

		@Override
		public List<Field> getImplicitReferenceFields() {
			return this.implicitReferenceFields;
		}

		@Override
		public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker) {
			this.implicitReferenceChecker = implicitReferenceChecker;
		}

		@Override
		public void notifyNeedCheck() {
			if (this.delayCheckTask != null) {
				this.delayCheckTask.run();
				this.delayCheckTask = null;
			}
		}

		@Override
		public void setImplicitReferenceFields(List<Field> fields) {
			this.implicitReferenceFields = fields;
		}

		@Override
		public void setDelayCheckTask(Runnable delayCheckTask) {
			this.delayCheckTask = delayCheckTask;
		}

		@Override
		public Object _getLifeCycleObject() {
			return this.lifeCycleObject;
		}

		@Override
		public void _setLifeCycleObject(Object lifeCycleObject) {
			this.lifeCycleObject = lifeCycleObject;
		}
	}

	/**
	 * Forwards the four MediaUtils player events to a wrapped MediaPlayerListener through the
	 * helper. The bookkeeping is the same as in the other wrappers.
	 */
	public static class MyMediaUtilsOnMediaListener implements MediaUtils.MediaPlayerListener, InnerClassHelper.InnerClassTarget<MediaUtils.MediaPlayerListener>, InnerClassHelper.LifeCycleObjectDirectGetter {
		volatile MediaUtils.MediaPlayerListener innerClassInstance;
		Runnable delayCheckTask;
		boolean needClearImplicitReferences;
		InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
		List<Field> implicitReferenceFields;
		Object lifeCycleObject;
		public MyMediaUtilsOnMediaListener(MediaUtils.MediaPlayerListener innerClassInstance) {
			this.innerClassInstance = innerClassInstance;
		}

		@Override
		public void onMediaPlayerStarted(String eventName, @Nullable Object data) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardMediaStart(eventName,data);


			});
		}

		private void forwardMediaStart(String eventName, @Nullable Object data){
			// Reads the same volatile field as the others, just without the this qualifier.
			innerClassInstance.onMediaPlayerStarted(eventName,data);
		}


		@Override
		public void onMediaPlayerPaused(String eventName, @Nullable Object data) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardMediaStop(eventName,data);


			});
		}

		private void forwardMediaStop(String eventName, @Nullable Object data){
			innerClassInstance.onMediaPlayerPaused(eventName,data);
		}


		@Override
		public void onMediaPlayerEnd(String eventName, @Nullable Object data, boolean flag) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardMediaComplete(eventName,data,flag);


			});
		}

		private void forwardMediaComplete(String eventName, @Nullable Object data,boolean flag){
			innerClassInstance.onMediaPlayerEnd(eventName,data,flag);
		}

		@Override
		public void onMediaPlayerPrepared(String eventName, @Nullable Object data) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.forwardMediaPrepared(eventName,data);


			});
		}

		private void forwardMediaPrepared(String eventName, @Nullable Object data){
			innerClassInstance.onMediaPlayerPrepared(eventName, data);
		}


		/**
		 * Clears the wrapped listener and the helper-supplied references. The delay task and the
		 * flag are kept.
		 */
		@Override
		public void clearInnerClassInstance() {
			this.innerClassInstance = null;
			this.implicitReferenceFields = null;
			this.implicitReferenceChecker = null;
			this.lifeCycleObject = null;
		}

		@Override
		public MediaUtils.MediaPlayerListener getInnerClassInstance() {
			return this.innerClassInstance;
		}

		@Override
		public boolean isNeedClearInnerClassInstanceImplicitReferences() {
			return this.needClearImplicitReferences;
		}

		@Override
		public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean b) {
			this.needClearImplicitReferences = b;
		}

		@Override
		public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
			return this.implicitReferenceChecker;
		}

		@Override
		public List<Field> getImplicitReferenceFields() {
			return this.implicitReferenceFields;
		}

		@Override
		public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker) {
			this.implicitReferenceChecker = implicitReferenceChecker;
		}

		@Override
		public void setImplicitReferenceFields(List<Field> fields) {
			this.implicitReferenceFields = fields;
		}

		@Override
		public void notifyNeedCheck() {
			if (this.delayCheckTask != null) {
				this.delayCheckTask.run();
				this.delayCheckTask = null;
			}
		}

		@Override
		public void setDelayCheckTask(Runnable delayCheckTask) {
			this.delayCheckTask = delayCheckTask;
		}

		@Override
		public Object _getLifeCycleObject() {
			return this.lifeCycleObject;
		}

		@Override
		public void _setLifeCycleObject(Object lifeCycleObject) {
			this.lifeCycleObject = lifeCycleObject;
		}
	}

	/**
	 * Forwards DownloadManager.DownloadListener2 events to a wrapped listener through the helper,
	 * including checkTaskValid, which returns a value. The static block maps
	 * DownloadListenerAdapter to this class.
	 */
	public static class MyDownloadHelperOnDownloadListener implements DownloadManager.DownloadListener2, InnerClassHelper.InnerClassTarget<DownloadManager.DownloadListener2>, InnerClassHelper.LifeCycleObjectDirectGetter {
		volatile DownloadManager.DownloadListener2 innerClassInstance;
		Runnable delayCheckTask;
		boolean needClearImplicitReferences;
		InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
		List<Field> implicitReferenceFields;
		Object lifeCycleObject;
		/**
		 * Takes the adapter type to match the helper's map entry for DownloadListenerAdapter. The
		 * assignment below compiles, which shows the adapter is a DownloadListener2. An adapter
		 * argument selects this overload, as it is the more specific one.
		 */
		public MyDownloadHelperOnDownloadListener(DownloadManager.DownloadListenerAdapter innerClassInstance) {
			this.innerClassInstance = innerClassInstance;

		}


		/**
		 * General overload for any other DownloadListener2.
		 */
		public MyDownloadHelperOnDownloadListener(DownloadManager.DownloadListener2 innerClassInstance) {
			this.innerClassInstance = innerClassInstance;

		}


		/**
		 * The task object is captured and forwarded by reference.
		 */
		@Override
		public void onTaskFailed(DownloadManager.DownloadTask2 downloadTask) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.onItemError(downloadTask);


			});
		}

		private void onItemError(DownloadManager.DownloadTask2 item) {
			this.innerClassInstance.onTaskFailed(item);

		}


		// The result is filled in by the task, so it stays false if the task is not run.
		@Override
		public boolean checkTaskValid(DownloadManager.DownloadTask2 downloadTask) {

			// A lambda cannot assign a captured local variable, so a one-element array carries the
			// wrapped listener's answer out of the task.
			final boolean[] result = {false};
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {

				this.checkItem(result,downloadTask);
			});
			return result[0];
		}

		/**
		 * Writes the wrapped listener's answer into slot 0, which checkTaskValid then returns.
		 */
		private void checkItem(boolean[] result,DownloadManager.DownloadTask2 item) {
			result[0] = this.innerClassInstance.checkTaskValid(item);

		}


		@Override
		public void onTaskStart(DownloadManager.DownloadTask2 downloadTask) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.onItemStart(downloadTask);


			});
		}

		private void onItemStart(DownloadManager.DownloadTask2 item) {
			this.innerClassInstance.onTaskStart(item);

		}


		/**
		 * Clears the same four references as the other wrappers and leaves the delay task and the
		 * flag set.
		 */
		@Override
		public void clearInnerClassInstance() {
			this.innerClassInstance  = null;
			this.implicitReferenceFields = null;
			this.implicitReferenceChecker = null;
			this.lifeCycleObject = null;
		}


		@Override
		public void onTaskPaused(DownloadManager.DownloadTask2 downloadTask) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.onItemPause(downloadTask);


			});
		}

		private void onItemPause(DownloadManager.DownloadTask2 item) {
			this.innerClassInstance.onTaskPaused(item);

		}


		/**
		 * The float v is forwarded as the progress value, with no scaling.
		 */
		@Override
		public void onTaskProgress(DownloadManager.DownloadTask2 downloadTask, float v) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.onItemProgress(downloadTask,v);


			});
		}

		private void onItemProgress(DownloadManager.DownloadTask2 item, float progress) {
			this.innerClassInstance.onTaskProgress(item,progress);

		}


		@Override
		public void onTaskCancelled(DownloadManager.DownloadTask2 downloadTask) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.onItemCancel(downloadTask);


			});
		}

		private void onItemCancel(DownloadManager.DownloadTask2 item) {
			this.innerClassInstance.onTaskCancelled(item);

		}


		@Override
		public void onTaskRetry(DownloadManager.DownloadTask2 downloadTask) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.retryItem(downloadTask);


			});
		}

		private void retryItem(DownloadManager.DownloadTask2 item) {
			this.innerClassInstance.onTaskRetry(item);

		}


		@Override
		public void onTaskCompleted(DownloadManager.DownloadTask2 downloadTask) {
			InnerClassHelper.handleInnerClassInstanceTask(this,() -> {
				this.onItemComplete(downloadTask);


			});
		}

		private void onItemComplete(DownloadManager.DownloadTask2 item) {
			this.innerClassInstance.onTaskCompleted(item);
		}

		@Override
		public boolean isNeedClearInnerClassInstanceImplicitReferences() {
			return this.needClearImplicitReferences;
		}

		@Override
		public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean b) {
			this.needClearImplicitReferences = b;
		}

		@Override
		public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
			return this.implicitReferenceChecker;
		}

		@Override
		public List<Field> getImplicitReferenceFields() {
			return this.implicitReferenceFields;
		}

		/**
		 * One-shot run of the helper's pending check. It is cleared only after a successful run.
		 */
		@Override
		public void notifyNeedCheck() {
			if (this.delayCheckTask != null) {
				this.delayCheckTask.run();
				this.delayCheckTask = null;
			}
		}

		/**
		 * Returns null once clearInnerClassInstance has run.
		 */
		@Override
		public DownloadManager.DownloadListener2 getInnerClassInstance() {
			return this.innerClassInstance;
		}

		@Override
		public void setDelayCheckTask(Runnable delayCheckTask) {
			this.delayCheckTask = delayCheckTask;
		}

		@Override
		public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker) {
			this.implicitReferenceChecker = implicitReferenceChecker;
		}

		@Override
		public void setImplicitReferenceFields(List<Field> fields) {
			this.implicitReferenceFields = fields;
		}

		@Override
		public Object _getLifeCycleObject() {
			return this.lifeCycleObject;
		}

		@Override
		public void _setLifeCycleObject(Object lifeCycleObject) {
			this.lifeCycleObject = lifeCycleObject;
		}
	}
}
