// Stand-in for the fastutil list that MTR 4 ships relocated under org.mtr.libraries; hands on to fastutil itself.
package org.mtr.libraries.it.unimi.dsi.fastutil.objects;

public class ObjectArrayList<K> extends it.unimi.dsi.fastutil.objects.ObjectArrayList<K> {
}
