package io.sysatix.capacitorjs.plugins.datetimepicker;

public final class R {

    private R() {}

    public static final class style {

        private style() {}
        public static int MaterialDarkTheme = 0x7f120169;
        public static int MaterialLightTheme = 0x7f12016e;
        public static int MaterialDarkTheme_DatePickerStyleSpinner = 0x7f12016a;
        public static int MaterialDarkTheme_DateTimePickerStyleSpinner = 0x7f12016b;
        public static int MaterialDarkTheme_TimePickerStyleSpinner = 0x7f12016c;
        public static int MaterialLightTheme_DatePickerStyleSpinner = 0x7f12016f;
        public static int MaterialLightTheme_DateTimePickerStyleSpinner = 0x7f120170;
        public static int MaterialLightTheme_TimePickerStyleSpinner = 0x7f120171;
        public static int SpinnerDatePicker = 0x7f1201d1;
        public static int SpinnerTimePicker = 0x7f1201d2;
    }
}
