package stau.metro.ui.charts;

/// The fill class of a treemap item.
enum MapFill {NO_VALUE, INSIDE, WARNING, ERROR, Q1, Q2, Q3, Q4, Q5}
