/*
 * Fills a node's accessibility collection info and collection-item info from its semantics. An
 * explicit collection or item value in the node's config is used first. Failing that, a node whose
 * config has the selectable-group key is treated as a list of only those children whose config
 * holds the selected key. isClustered is fed the same filtered sibling list in both methods, so it
 * decides once whether that list is one row or one column, and setCollectionInfo on the group
 * agrees with setCollectionItemInfo on each child. Item positions are indices within the filtered
 * list, matched by node id.
 */
package app.accessibility;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import geometry.Offset;
import geometry.OffsetKt;

import runtime.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import semantics.GridRange;
import semantics.GridItem;
import semantics.SemanticsConfigurationKt;
import semantics.SemanticsKeys;
import semantics.SemanticsNode;

import collections.CollectionsKt;

public final class CollectionInfoHelper {
    /**
     * An explicit grid range wins and returns at once, so the selectable-group path only runs when
     * none is set; if neither applies, the info is left untouched.
     */
    public static final void setCollectionInfo(SemanticsNode semanticsNode, AccessibilityNodeInfoCompat info) {
        Intrinsics.checkNotNullParameter(semanticsNode, "node");
        Intrinsics.checkNotNullParameter(info, "info");
        GridRange gridRange = SemanticsConfigurationKt.getOrNull(semanticsNode.getConfig(), SemanticsKeys.keys.getCollectionInfo());
        if (gridRange != null) {
            info.setCollectionInfo(toCollectionInfo(gridRange));
            return;
        }

        ArrayList<SemanticsNode> arrayList = new ArrayList<>();
        // Only the presence of the key is tested, here and for each child below, so a child whose
        // selected value is false still counts as an item.
        if (SemanticsConfigurationKt.getOrNull(semanticsNode.getConfig(), SemanticsKeys.keys.getSelectableGroup()) != null) {
            List<SemanticsNode> otherSemanticsNodes = semanticsNode.getChildren();
            int sizeindex = otherSemanticsNodes.size() - 1;
            if (0 <= sizeindex) {
                int index = 0;
                while (true) {
                    SemanticsNode otherSemanticsNode = otherSemanticsNodes.get(index);
                    if (otherSemanticsNode.getConfig().contains(SemanticsKeys.keys.getSelected())) {
                        arrayList.add(otherSemanticsNode);
                    }
                    if (index == sizeindex) {
                        break;
                    } else {
                        index++;
                    }
                }
            }
        }

        boolean isEmpty = arrayList.isEmpty();
        // An empty filtered list sets nothing, so a group with no children carrying the selected
        // key gets no collection info at all.
        if (true ^ isEmpty) {
           boolean isClustered = CollectionInfoHelper.isClustered(arrayList);
           // Arguments are rows, columns, not hierarchical and selection mode 0. Clustered items
           // form one row: three side-by-side children give 1 row by 3 columns, three stacked ones
           // give 3 rows by 1 column.
           info.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(isClustered ? 1 : arrayList.size(), isClustered ? arrayList.size() : 1, false, 0));
        }
    }

    /**
     * Sets explicit item info if present, then, for a child of a selectable group, may replace it
     * with a position computed among its siblings.
     */
    public static final void setCollectionItemInfo(SemanticsNode semanticsNode, AccessibilityNodeInfoCompat info) {
        Intrinsics.checkNotNullParameter(semanticsNode, "node");
        Intrinsics.checkNotNullParameter(info, "info");
        GridItem gridItem = SemanticsConfigurationKt.getOrNull(semanticsNode.getConfig(), SemanticsKeys.keys.getCollectionItemInfo());
        if (gridItem != null) {
            info.setCollectionItemInfo(toItemInfo(gridItem, semanticsNode));
        }

        SemanticsNode semanticsNodeOpt = semanticsNode.getParent();
        if (semanticsNodeOpt == null) {
            return;
        } else {
            SemanticsNode parentNode = semanticsNodeOpt;
            if (SemanticsConfigurationKt.getOrNull(parentNode.getConfig(), SemanticsKeys.keys.getSelectableGroup()) != null) {
                 GridRange gridRange = SemanticsConfigurationKt.getOrNull(parentNode.getConfig(), SemanticsKeys.keys.getCollectionInfo());
                 // A negative row or column count on the parent's explicit range stops the sibling
                 // step, leaving any explicit item info already set in place.
                 if (gridRange != null && hasNegativeBounds(gridRange)) {
                     return;
                 }
                 // Children without the selected key get no computed position.
                 if (semanticsNode.getConfig().contains(SemanticsKeys.keys.getSelected())) {
                     ArrayList<SemanticsNode> arrayList = new ArrayList<>();
                     // Rebuilds the same filtered sibling list that setCollectionInfo builds for
                     // the parent, so the index found below lines up with the parent's row or
                     // column count.
                     List<SemanticsNode> otherSemanticsNodes = parentNode.getChildren();
                     int sizeindex = otherSemanticsNodes.size() - 1;
                     if (0 <= sizeindex) {
                         int index = 0;
                         while (true) {
                             SemanticsNode otherSemanticsNode = otherSemanticsNodes.get(index);
                             if (otherSemanticsNode.getConfig().contains(SemanticsKeys.keys.getSelected())) {
                                 arrayList.add(otherSemanticsNode);
                             }
                             if (index != sizeindex) {
                                 index++;
                             } else {
                                 break;
                             }
                         }
                     }

                     boolean isEmpty = arrayList.isEmpty();
                     if (!isEmpty) {
                         boolean isClustered = CollectionInfoHelper.isClustered(arrayList);
                         int sizeindex2 = arrayList.size() - 1;
                         if (0 <= sizeindex2) {
                             int index = 0;
                             while (true) {
                                 SemanticsNode otherSemanticsNode = arrayList.get(index);
                                 // Matched by id, and the index counts only filtered siblings:
                                 // with children A (key), B (no key) and C (key), C gets index 1.
                                 if (otherSemanticsNode.getId() == semanticsNode.getId()) {

                                     // Clustered puts the index in the column slot with row 0,
                                     // otherwise in the row slot with column 0; both spans are 1,
                                     // heading is false and the selected flag is read from the
                                     // key's value.
                                     AccessibilityNodeInfoCompat.CollectionItemInfoCompat itemInfo = AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(isClustered ? 0 : index, 1, isClustered ? index : 0, 1, false, otherSemanticsNode.getConfig().getOrElse(SemanticsKeys.keys.getSelected(), CollectionInfoHelper$FalseSupplierA.INSTANCE).booleanValue());
                                     if (itemInfo != null) {
                                         info.setCollectionItemInfo(itemInfo);
                                     }
                                 }
                                 if (index != sizeindex2) {
                                     index++;
                                 } else {
                                     break;
                                 }
                             }
                         }
                     }
                 }
            }
        }
    }

    /**
     * Singleton zero-argument function returning Boolean false, passed as the default to getOrElse
     * when reading the selected key for a computed item.
     */
    static final class CollectionInfoHelper$FalseSupplierA extends runtime.Lambda implements functions.Function0 {
        public static final CollectionInfoHelper$FalseSupplierA INSTANCE = new CollectionInfoHelper$FalseSupplierA();

       CollectionInfoHelper$FalseSupplierA() { super(0); }

        @Override
        public Object invoke() {
            return Boolean.valueOf(defaultValue());
        }

        public final boolean defaultValue() {
            return false;
        }
    }

    /**
     * Same false default, used by toItemInfo for explicit items.
     */
    static final class CollectionInfoHelper$FalseSupplierB extends runtime.Lambda implements functions.Function0 {
        public static final CollectionInfoHelper$FalseSupplierB INSTANCE = new CollectionInfoHelper$FalseSupplierB();
        
       CollectionInfoHelper$FalseSupplierB() { super(0); }

        @Override
        public Object invoke() {
            return Boolean.valueOf(defaultValue());
        }

        public final boolean defaultValue() {
            return false;
        }
    }

    private static final AccessibilityNodeInfoCompat.CollectionInfoCompat toCollectionInfo(GridRange gridRange) {
        // Copies the range's row and column counts, with hierarchical false and selection mode 0.
        return AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(gridRange.getRowCount(), gridRange.getColumnCount(), false, 0);
    }

    private static final AccessibilityNodeInfoCompat.CollectionItemInfoCompat toItemInfo(GridItem gridItem, SemanticsNode semanticsNode) {
        // Copies row and column index and span from the explicit item; the selected flag is false
        // when the node's config lacks the key.
        return AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(gridItem.getRowIndex(), gridItem.getRowSpan(), gridItem.getColumnIndex(), gridItem.getColumnSpan(), false, semanticsNode.getConfig().getOrElse(SemanticsKeys.keys.getSelected(), CollectionInfoHelper$FalseSupplierB.INSTANCE).booleanValue());
    }

    private static final boolean hasNegativeBounds(GridRange gridRange) {
        // Called only from setCollectionItemInfo, where a true result cancels sibling-derived item
        // info.
        return gridRange.getRowCount() < 0 || gridRange.getColumnCount() < 0;
    }

    // True when there are fewer than two items or when neighbouring items are spread more horizontally than vertically.
    private static final boolean isClustered(List<SemanticsNode> list) {
        List listOpt;

        // Zero or one item counts as clustered, so a single selected-key child yields a 1 by 1
        // collection and index 0 in the column slot.
        if (list.size() < 2) {
            return true;
        }


        if (list.size() == 0 || list.size() == 1) {
            listOpt = CollectionsKt.emptyList();
        } else {
            listOpt = new ArrayList();
            Object obj = list.get(0);
            int sizeindex = CollectionsKt.getLastIndex(list);
            // Walks consecutive pairs and stores the absolute centre-to-centre distance on each
            // axis, so n items give n - 1 offsets.
            if (0 < sizeindex) {
                int index = 0;
                while (true) {
                    Object obj2 = list.get(index + 1);
                    SemanticsNode semanticsNode = (SemanticsNode) obj2;
                    SemanticsNode semanticsNode2 = (SemanticsNode) obj;

                    float deltaX = Math.abs(Offset.getX(semanticsNode2.getBoundsInRoot().getCenter()) - Offset.getX(semanticsNode.getBoundsInRoot().getCenter()));
                    float deltaY = Math.abs(Offset.getY(semanticsNode2.getBoundsInRoot().getCenter()) - Offset.getY(semanticsNode.getBoundsInRoot().getCenter()));
                    listOpt.add(Offset.box(OffsetKt.Offset(deltaX, deltaY)));

                    if (index + 1 == sizeindex) {
                        break;
                    } else {
                        obj = obj2;
                        index++;
                    }
                }
            }
        }

        Object sum;
        // The offsets are summed one by one, starting from the first.
        if (listOpt.size() == 1) {
            sum = CollectionsKt.first(listOpt);
        } else if (listOpt.isEmpty()) {
            throw new UnsupportedOperationException("Empty collection can't be reduced.");
        } else {
            sum = CollectionsKt.first(listOpt);
            int sizeindex = CollectionsKt.getLastIndex(listOpt);
            if (1 <= sizeindex) {
                int index = 1;
                while (true) {
                    long other = ((Offset) listOpt.get(index)).unbox();
                    sum = Offset.box(Offset.plus(((Offset) sum).unbox(), other));
                    if (index == sizeindex) {
                        break;
                    }
                    index++;
                }
            }
        }

        long neighbourDistancesSum = ((Offset) sum).unbox();
        float clusteredNeighbourProportion = Offset.component1(neighbourDistancesSum);
        // The horizontal total must be strictly larger: centres (0,0), (50,2) and (100,4) give
        // sums 100 and 4, so the items form a row; equal totals give false and a column.
        return Offset.component2(neighbourDistancesSum) < clusteredNeighbourProportion;
    }
}
