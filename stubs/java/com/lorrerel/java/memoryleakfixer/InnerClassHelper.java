/*
 * Stand-in for the memory-leak fixer library's InnerClassHelper. An anonymous or lambda callback
 * given to createProxyInnerClassInstance is wrapped in the proxy class registered for its
 * supertype (registerSupperClassOfInnerClassProxyClass; Runnable has SimpleInnerClassProxyClassForRunnable
 * built in). The proxy forwards each event through handleInnerClassInstanceTask, which drops it
 * once the proxy's lifecycle object (an activity, a fragment, a view or a context) is destroyed and
 * then clears the proxy, optionally also nulling the callback's implicit references (the
 * synthetic this$0 / captured fields). Named classes and types with no proxy are returned as given.
 */
package com.lorrerel.java.memoryleakfixer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class InnerClassHelper {

    /** Proxy class by the binary name of the type it stands in for. */
    private static final HashMap<String, Class<?>> proxyClassMap = new HashMap<>();

    private static final ConcurrentHashMap<Class<?>, List<Field>> syntheticFieldCache = new ConcurrentHashMap<>();

    /** Live proxies, checked by JavaMemoryLeakFixer's watcher. */
    private static final List<WeakReference<InnerClassTarget<?>>> watchedTargets = new ArrayList<>();

    static {
        proxyClassMap.put(Runnable.class.getName(), SimpleInnerClassProxyClassForRunnable.class);
    }

    /** The proxy side: holds the real callback and the bookkeeping the helper sets on it. */
    public interface InnerClassTarget<T> {
        void clearInnerClassInstance();

        T getInnerClassInstance();

        ImplicitReferenceChecker getImplicitReferenceChecker();

        List<Field> getImplicitReferenceFields();

        boolean isNeedClearInnerClassInstanceImplicitReferences();

        void setIsNeedClearInnerClassInstanceImplicitReferences(boolean needClear);

        void notifyNeedCheck();

        void setDelayCheckTask(Runnable runnable);

        void setImplicitReferenceChecker(ImplicitReferenceChecker checker);

        void setImplicitReferenceFields(List<Field> list);
    }

    /** A proxy that keeps its lifecycle object itself. */
    public interface LifeCycleObjectDirectGetter {
        Object _getLifeCycleObject();

        void _setLifeCycleObject(Object lifeCycleObject);
    }

    /** Tells whether a proxy's lifecycle object is gone, so that the callback may be released. */
    public interface ImplicitReferenceChecker {
        boolean isReferenceInvalid(Object lifeCycleObject);
    }

    private static final ImplicitReferenceChecker defaultChecker = new ImplicitReferenceChecker() {
        @Override
        public boolean isReferenceInvalid(Object lifeCycleObject) {
            return isLifeCycleObjectDestroyed(lifeCycleObject);
        }
    };

    /** The built-in proxy for Runnable callbacks. */
    public static class SimpleInnerClassProxyClassForRunnable implements Runnable, InnerClassTarget<Runnable>, LifeCycleObjectDirectGetter {
        public volatile Runnable innerClassInstance;
        Runnable delayCheckTask;
        boolean needClearImplicitReferences;
        ImplicitReferenceChecker implicitReferenceChecker;
        List<Field> implicitReferenceFields;
        Object lifeCycleObject;

        public SimpleInnerClassProxyClassForRunnable(Runnable innerClassInstance) {
            this.innerClassInstance = innerClassInstance;
        }

        public Runnable getInnerClassInstance() {
            return innerClassInstance;
        }

        @Override
        public void run() {
            handleInnerClassInstanceTask(this, () -> {
                Runnable r = this.innerClassInstance;
                if (r != null) {
                    r.run();
                }
            });
        }

        @Override
        public void clearInnerClassInstance() {
            this.innerClassInstance = null;
            this.implicitReferenceChecker = null;
            this.implicitReferenceFields = null;
            this.lifeCycleObject = null;
        }

        @Override
        public ImplicitReferenceChecker getImplicitReferenceChecker() {
            return implicitReferenceChecker;
        }

        @Override
        public List<Field> getImplicitReferenceFields() {
            return implicitReferenceFields;
        }

        @Override
        public boolean isNeedClearInnerClassInstanceImplicitReferences() {
            return needClearImplicitReferences;
        }

        @Override
        public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean needClear) {
            this.needClearImplicitReferences = needClear;
        }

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
        public void setImplicitReferenceChecker(ImplicitReferenceChecker checker) {
            this.implicitReferenceChecker = checker;
        }

        @Override
        public void setImplicitReferenceFields(List<Field> list) {
            this.implicitReferenceFields = list;
        }

        @Override
        public Object _getLifeCycleObject() {
            return lifeCycleObject;
        }

        @Override
        public void _setLifeCycleObject(Object lifeCycleObject) {
            this.lifeCycleObject = lifeCycleObject;
        }
    }

    /**
     * Registers a proxy class: it stands in for its superclass (when that is not Object) and for
     * each interface it implements other than the helper's own.
     */
    public static void registerSupperClassOfInnerClassProxyClass(Class<?> proxyClass) {
        synchronized (proxyClassMap) {
            Class<?> superclass = proxyClass.getSuperclass();
            if (superclass != null && superclass != Object.class) {
                proxyClassMap.put(superclass.getName(), proxyClass);
            }
            for (Class<?> i : proxyClass.getInterfaces()) {
                if (i != InnerClassTarget.class && i != LifeCycleObjectDirectGetter.class) {
                    proxyClassMap.put(i.getName(), proxyClass);
                }
            }
        }
    }

    public static <T> T createProxyInnerClassInstance(T instance) {
        return createProxy(null, false, false, instance);
    }

    public static <T> T createProxyInnerClassInstance(boolean needClearImplicitReferences, T instance) {
        return createProxy(null, needClearImplicitReferences, false, instance);
    }

    public static <T> T createProxyInnerClassInstance(Object lifeCycleObject, T instance) {
        return createProxy(lifeCycleObject, false, false, instance);
    }

    public static <T> T createProxyInnerClassInstance(boolean needClearImplicitReferences, Object lifeCycleObject, T instance) {
        return createProxy(lifeCycleObject, needClearImplicitReferences, false, instance);
    }

    /**
     * @param checkWhenDestroyed when true, the proxy also gets a delay-check task, run by
     *                           notifyNeedCheck, that releases the callback once the lifecycle
     *                           object is destroyed
     */
    public static <T> T createProxyInnerClassInstance(Object lifeCycleObject, boolean needClearImplicitReferences, boolean checkWhenDestroyed, T instance) {
        return createProxy(lifeCycleObject, needClearImplicitReferences, checkWhenDestroyed, instance);
    }

    @SuppressWarnings("unchecked")
    private static <T> T createProxy(Object lifeCycleObject, boolean needClear, boolean checkWhenDestroyed, T instance) {
        if (instance == null || instance instanceof InnerClassTarget || !isInnerClass(instance.getClass())) {
            return instance;
        }
        Class<?> matchedType = null;
        Class<?> proxyClass = null;
        synchronized (proxyClassMap) {
            for (Class<?> c = instance.getClass(); c != null && proxyClass == null; c = c.getSuperclass()) {
                if (c != instance.getClass() && proxyClassMap.containsKey(c.getName())) {
                    matchedType = c;
                    proxyClass = proxyClassMap.get(c.getName());
                    break;
                }
                for (Class<?> i : c.getInterfaces()) {
                    Class<?> p = proxyClassMap.get(i.getName());
                    if (p != null) {
                        matchedType = i;
                        proxyClass = p;
                        break;
                    }
                }
            }
        }
        if (proxyClass == null) {
            return instance;
        }
        try {
            Constructor<?> constructor = JavaReflectUtils.getConstructor(proxyClass, matchedType);
            if (constructor == null) {
                return instance;
            }
            Object proxy = constructor.newInstance(instance);
            InnerClassTarget<?> target = (InnerClassTarget<?>) proxy;
            target.setIsNeedClearInnerClassInstanceImplicitReferences(needClear);
            target.setImplicitReferenceChecker(defaultChecker);
            if (needClear) {
                target.setImplicitReferenceFields(getSyntheticFields(instance.getClass()));
            }
            if (proxy instanceof LifeCycleObjectDirectGetter) {
                ((LifeCycleObjectDirectGetter) proxy)._setLifeCycleObject(lifeCycleObject);
            }
            if (checkWhenDestroyed) {
                target.setDelayCheckTask(() -> checkTarget(target));
            }
            synchronized (watchedTargets) {
                watchedTargets.add(new WeakReference<InnerClassTarget<?>>(target));
            }
            return (T) proxy;
        } catch (Exception e) {
            e.printStackTrace();
            return instance;
        }
    }

    private static boolean isInnerClass(Class<?> cls) {
        return cls.isAnonymousClass() || cls.isLocalClass() || cls.isSynthetic() || cls.getName().contains("$$Lambda");
    }

    /**
     * Runs one forwarded event of a proxy, unless its callback was released or its lifecycle
     * object is destroyed (the proxy is then released).
     */
    public static void handleInnerClassInstanceTask(InnerClassTarget<?> target, Runnable task) {
        if (target == null || target.getInnerClassInstance() == null) {
            return;
        }
        if (checkTarget(target)) {
            return;
        }
        task.run();
    }

    /** Releases the proxy's callback when its lifecycle object is gone; true when released. */
    static boolean checkTarget(InnerClassTarget<?> target) {
        if (target.getInnerClassInstance() == null) {
            return true;
        }
        Object lifeCycleObject = target instanceof LifeCycleObjectDirectGetter
                ? ((LifeCycleObjectDirectGetter) target)._getLifeCycleObject() : null;
        if (lifeCycleObject == null) {
            return false;
        }
        ImplicitReferenceChecker checker = target.getImplicitReferenceChecker();
        boolean invalid = checker != null ? checker.isReferenceInvalid(lifeCycleObject) : isLifeCycleObjectDestroyed(lifeCycleObject);
        if (invalid) {
            Object instance = target.getInnerClassInstance();
            if (target.isNeedClearInnerClassInstanceImplicitReferences() && instance != null) {
                clearFields(instance, target.getImplicitReferenceFields());
            }
            target.clearInnerClassInstance();
        }
        return invalid;
    }

    /** Checks every live proxy; called by JavaMemoryLeakFixer. */
    static void checkAllTargets() {
        List<InnerClassTarget<?>> targets = new ArrayList<>();
        synchronized (watchedTargets) {
            Iterator<WeakReference<InnerClassTarget<?>>> it = watchedTargets.iterator();
            while (it.hasNext()) {
                InnerClassTarget<?> t = it.next().get();
                if (t == null || t.getInnerClassInstance() == null) {
                    it.remove();
                } else {
                    targets.add(t);
                }
            }
        }
        for (InnerClassTarget<?> t : targets) {
            try {
                t.notifyNeedCheck();
                checkTarget(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static boolean isLifeCycleObjectDestroyed(Object o) {
        if (o instanceof FragmentDestroyStateGetter) {
            return ((FragmentDestroyStateGetter) o).isFragmentDestroyed();
        }
        if (o instanceof Fragment) {
            Fragment f = (Fragment) o;
            return f.isRemoving() || f.isDetached() || (f.getActivity() != null && isActivityDestroyed(f.getActivity()));
        }
        if (o instanceof View) {
            Activity a = getActivityFromContext(((View) o).getContext());
            return a != null && isActivityDestroyed(a);
        }
        if (o instanceof Context) {
            return isActivityDestroyed((Context) o);
        }
        return false;
    }

    /** An activity that is finishing or destroyed; null counts as destroyed, other contexts not. */
    public static boolean isActivityDestroyed(Context context) {
        if (context == null) {
            return true;
        }
        Activity activity = getActivityFromContext(context);
        if (activity == null) {
            return false;
        }
        return activity.isFinishing() || activity.isDestroyed();
    }

    public static Activity getActivityFromContext(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (c instanceof ContextWrapper) {
                Context base = ((ContextWrapper) c).getBaseContext();
                if (base == c) {
                    break;
                }
                c = base;
            } else {
                break;
            }
        }
        return null;
    }

    /** The compiler-made fields of a class (this$0 and captured values), made accessible. */
    public static List<Field> getSyntheticFields(Class<?> cls) {
        List<Field> cached = syntheticFieldCache.get(cls);
        if (cached != null) {
            return cached;
        }
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if ((f.isSynthetic() || f.getName().startsWith("this$") || f.getName().startsWith("val$"))
                    && !Modifier.isStatic(f.getModifiers())) {
                try {
                    f.setAccessible(true);
                    fields.add(f);
                } catch (RuntimeException ignored) {
                }
            }
        }
        syntheticFieldCache.put(cls, fields);
        return fields;
    }

    /** Nulls the implicit (compiler-made) references an inner class instance holds. */
    public static void clearInnerClassInstanceAllImplicitReferences(Object instance) {
        if (instance == null) {
            return;
        }
        if (instance instanceof InnerClassTarget) {
            InnerClassTarget<?> target = (InnerClassTarget<?>) instance;
            Object inner = target.getInnerClassInstance();
            if (inner != null) {
                clearFields(inner, getSyntheticFields(inner.getClass()));
            }
            target.clearInnerClassInstance();
            return;
        }
        clearFields(instance, getSyntheticFields(instance.getClass()));
    }

    private static void clearFields(Object instance, List<Field> fields) {
        if (fields == null) {
            return;
        }
        for (Field f : fields) {
            if (f.getType().isPrimitive()) {
                continue;
            }
            try {
                f.set(instance, null);
            } catch (Exception ignored) {
            }
        }
    }
}
