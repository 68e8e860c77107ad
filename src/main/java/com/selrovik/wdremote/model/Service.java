/*
 * Holds one service entry: service id, UUID, name, URL and three integers x, y and position. The
 * ids and integers are fixed at construction, while name and URL have setters.
 */
package com.selrovik.wdremote.model;

public class Service {
    private String m_UUID, m_serviceId;
    private String m_Name;
    private String m_url;

    /**
     * Set only in the constructor and exposed read-only.
     */
    private int m_x, m_y, m_position;

    public Service(final String serviceId, final String uuid, final String name, final String url,
            final int x, final int y, final int position) {
        m_x = x;
        m_y = y;
        m_position = position;
        m_UUID = uuid;
        m_serviceId = serviceId;
        m_Name = name;
        m_url = url;
    }

    public String getM_UUID() {
        return m_UUID;
    }

    public String getM_serviceId() {
        return m_serviceId;
    }

    public String getM_url() {
        return m_url;
    }

    public void setM_url(final String m_url) {
        this.m_url = m_url;
    }

    public int getM_x() {
        return m_x;
    }

    public int getM_y() {
        return m_y;
    }

    public int getM_position() {
        return m_position;
    }

    public String getM_Name() {
        return m_Name;
    }

    public void setM_Name(final String m_name) {
        m_Name = m_name;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Prints "x : y | position | serviceId | UUID" and a newline, e.g. "1 : 2 | 3 | svc |
        // abc"; name and URL are left out.
        sb.append(m_x + " : " + m_y + " | " + m_position + " | " + m_serviceId + " | " + m_UUID + "\n");
        return sb.toString();
    }

}
