CREATE DATABASE IF NOT EXISTS msb3;
CREATE TABLE IF NOT EXISTS msb3.events_buffer (uuid UUID, player_name String, timestamp DateTime, event_type String, details String) ENGINE = MergeTree() ORDER BY (player_name, timestamp);
