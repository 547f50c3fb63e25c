// Stand-in for the platform's list set-filter listener.
package kd.bos.list;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
