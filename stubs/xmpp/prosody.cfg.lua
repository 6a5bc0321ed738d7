-- Prosody config of the XMPP push server for the app (xmpp/Client.java, R.string.xmpp_host/xmpp_port/xmpp_serverName):
-- loopback only, TLS required (with the self-signed certificate for "zhsq" that prosody.sh makes), legacy non-SASL
-- login (jabber:iq:auth, which Smack 3 uses with SASL off) inside it.
-- stubs/xmpp/prosody.sh copies it into its run folder and puts that folder in place of @DIR@.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
http_ports = {}
https_ports = {}
c2s_direct_tls_ports = {}
legacy_ssl_ports = {}
modules_enabled = { "roster", "saslauth", "legacyauth", "tls", "disco", "ping", "presence", "offline" }
modules_disabled = { "s2s", "http", "posix", "admin_telnet" }
c2s_require_encryption = true
ssl = { certificate = "@DIR@/certs/zhsq.crt", key = "@DIR@/certs/zhsq.key" }
authentication = "internal_plain"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }

VirtualHost "zhsq"
