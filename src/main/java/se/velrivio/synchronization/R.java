package se.velrivio.synchronization;

public final class R {
    public static final class drawable {
        public static final int velrivio_ic_launcher=0x7f0200a3;
        public static final int velrivio_ic_stat_notify_logged_in_com=0x7f0200a4;
        public static final int velrivio_ic_stat_notify_logged_in_no_com=0x7f0200a5;
    }
    public static final class id {
        public static final int velrivio_notification_communication_status=0x7f0a0001;
        public static final int velrivio_notification_remote_update=0x7f0a0002;
    }
    public static final class string {
        public static final int app_name=0x7f050094;
        public static final int velrivio_communication_connected=0x7f050095;
        public static final int velrivio_communication_connecting=0x7f050096;
        public static final int velrivio_communication_connection_error=0x7f050097;
        public static final int velrivio_communication_connection_failed=0x7f050098;
        public static final int velrivio_communication_disconnected=0x7f050099;
        public static final int velrivio_communication_forbidden_by_server=0x7f05009a;
        public static final int velrivio_communication_invalid_server_address=0x7f05009b;
        public static final int velrivio_communication_logged_in=0x7f05009c;
        public static final int velrivio_remote_update_notification_title=0x7f05009e;
        public static final int velrivio_remote_update_update_to_install=0x7f05009f;
        public static final int velrivio_remote_update_updates_to_install=0x7f0500a0;
    }
}
