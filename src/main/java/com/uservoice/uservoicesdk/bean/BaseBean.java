/*
 * Gives each bean that extends it one Parcelable implementation. writeToParcel stores the whole
 * bean as a single Gson JSON string, and the Creator made by creator() reads that string back into
 * the given class. The shared Gson converts Date fields to epoch milliseconds and back, so a date
 * keeps its exact millisecond value.
 */
package com.uservoice.uservoicesdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * Beans travel through a Parcel as their JSON form; dates as epoch milliseconds.
 */
abstract class BaseBean implements Parcelable {

    /**
     * Writer and reader share this one Gson, so both sides use the same date format.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Date.class, new DateMillisAdapter()).create();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nested beans such as Topic or User go inside this same string through Gson's reflection,
        // not through their own writeToParcel.
        out.writeString(GSON.toJson(this));
    }

    static <T> Creator<T> creator(final Class<T> cls) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // cls must be the concrete bean class, because Gson instantiates it by reflection.
                return GSON.fromJson(in.readString(), cls);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Array.newInstance makes a real array of cls, so the cast to T[] holds at
                // runtime.
                return (T[]) Array.newInstance(cls, size);
            }
        };
    }

    private static class DateMillisAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // For example, a Date one second after the epoch is written as 1000.
            return new JsonPrimitive(src.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return new Date(json.getAsLong());
        }
    }
}
