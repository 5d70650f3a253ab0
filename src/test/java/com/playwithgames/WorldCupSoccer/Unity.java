package com.playwithgames.WorldCupSoccer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Unity's part, as C# does it through JNI: calls by name that ignore access, and frames. */
public final class Unity {

    private Unity() {
    }

    /** Calls the method of that name and number of arguments, private ones included. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field, private or inherited, as C# reads a Java object's fields. */
    public static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Lets the main looper run what is due, as a frame of the game does. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
