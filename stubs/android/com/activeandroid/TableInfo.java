// Stand-in for ActiveAndroid (not served): the table and columns of one Model class.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TableInfo {
    final Class<? extends Model> type;
    final String name;
    final List<Field> fields = new ArrayList<Field>();

    TableInfo(Class<? extends Model> type) {
        this.type = type;
        // A class without @Table throws here, where ActiveAndroid falls back to the class's simple
        // name.
        this.name = type.getAnnotation(Table.class).name();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    public String getTableName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }
}
