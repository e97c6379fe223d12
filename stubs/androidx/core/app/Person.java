// Stand-in for AndroidX Person: a named participant with an optional icon, turned into android.app.Person for the platform styles.
package androidx.core.app;

import androidx.core.graphics.drawable.IconCompat;

public final class Person {
    final CharSequence name;
    final IconCompat icon;
    final boolean important;

    Person(Builder builder) {
        name = builder.name;
        icon = builder.icon;
        important = builder.important;
    }

    android.app.Person toAndroidPerson() {
        return new android.app.Person.Builder()
            .setName(name)
            .setIcon(icon == null ? null : icon.toIcon())
            .setImportant(important)
            .build();
    }

    public static final class Builder {
        CharSequence name;
        IconCompat icon;
        boolean important;

        public Builder setName(CharSequence name) { this.name = name; return this; }
        public Builder setIcon(IconCompat icon) { this.icon = icon; return this; }
        public Builder setImportant(boolean important) { this.important = important; return this; }
        public Person build() { return new Person(this); }
    }
}
