/*
 * Holds one calendar row. It keeps its days' yyyy-MM-dd strings in insertion order, plus the week
 * index, month, year and year-list position given at creation.
 */
package pl.tallatix.mwd;

import java.util.ArrayList;
import java.util.List;

public class CalendarPageElement {

        private List<String> list = new ArrayList<>();
        private int month;
        private int year;
        private int week;
        private int yearPosition;
        CalendarPageElement(final int week, final int month, final int year, final int yearPosition) {
            this.month = month;
            this.year = year;
            this.week = week;
            this.yearPosition = yearPosition;
        }

        public List<String> getList() {
            return list;
        }

        /**
         * Replaces the list by reference, so later addDay calls write into the caller's list.
         */
        public void setList(ArrayList<String> list) {
            this.list = list;
        }

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getWeek() {
            return week;
        }

        public int getYearPosition() {
            return yearPosition;
        }

        public int getYear() {
            return year;
        }

        public void addDay(final String date) {
            this.list.add(date);
        }

        /**
         * Throws IndexOutOfBoundsException if no day has been added yet, and getLastDate behaves
         * the same.
         */
        public String getFirstDate() {
            return this.list.get(0);
        }

        public String getLastDate() {
            return this.list.get(this.list.size() - 1);
        }
    }
