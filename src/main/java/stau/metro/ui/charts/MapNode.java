package stau.metro.ui.charts;

/**
 * One selectable thing inside the metro map — an item ({@link MapItem}) or a group
 * ({@link MapGroup}). The visual map's keyboard navigation walks these.
 */
sealed interface MapNode permits MapItem, MapGroup {
}
