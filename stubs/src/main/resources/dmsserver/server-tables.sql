-- Stands in for the maker's DMS server: its own tables (companies, users, employees, clients, sessions, open files)
CREATE TABLE IF NOT EXISTS companies (
	company_code int PRIMARY KEY,
	name varchar NOT NULL
);

CREATE TABLE IF NOT EXISTS users (
	kuerzel varchar PRIMARY KEY,
	password varchar NOT NULL,
	display_name varchar NOT NULL,
	admin boolean NOT NULL DEFAULT false
);
ALTER TABLE users ADD COLUMN IF NOT EXISTS licence_valid_until date;

CREATE TABLE IF NOT EXISTS employees (
	id serial PRIMARY KEY,
	company_code int NOT NULL REFERENCES companies,
	kuerzel varchar REFERENCES users,
	first_name varchar,
	last_name varchar,
	active boolean NOT NULL DEFAULT true
);

CREATE TABLE IF NOT EXISTS clients (
	uuid varchar PRIMARY KEY,
	hostname varchar,
	username varchar,
	client_name varchar,
	user_domain varchar,
	dns_domain varchar,
	connected boolean NOT NULL DEFAULT false,
	connected_at timestamptz,
	last_seen timestamptz
);

CREATE TABLE IF NOT EXISTS login_sessions (
	id serial PRIMARY KEY,
	client_uuid varchar NOT NULL REFERENCES clients,
	kuerzel varchar NOT NULL REFERENCES users,
	company_code int,
	employee_id int,
	program_uid int NOT NULL,
	dms_session_id varchar,
	client_port int,
	created_at timestamptz NOT NULL DEFAULT now(),
	closed_at timestamptz
);

CREATE TABLE IF NOT EXISTS application_sessions (
	id serial PRIMARY KEY,
	login_session_id int NOT NULL REFERENCES login_sessions,
	application_id int NOT NULL,
	started_at timestamptz NOT NULL DEFAULT now(),
	closed_at timestamptz,
	close_reason int
);

CREATE TABLE IF NOT EXISTS open_files (
	application_session_id int NOT NULL REFERENCES application_sessions,
	handle_number int NOT NULL,
	file varchar NOT NULL,
	open_mode int NOT NULL,
	with_lock boolean NOT NULL DEFAULT false,
	primary_key varchar NOT NULL DEFAULT '',
	PRIMARY KEY (application_session_id, handle_number)
);

CREATE TABLE IF NOT EXISTS file_status_codes (
	id bigserial PRIMARY KEY,
	client_uuid varchar,
	login_session_id int,
	application_id int,
	status_time timestamptz,
	status_a varchar,
	status_b varchar,
	datei varchar,
	programm_name varchar
);

CREATE TABLE IF NOT EXISTS inventuren (
	company_code int NOT NULL REFERENCES companies,
	jahr int NOT NULL,
	lfdnr int NOT NULL,
	hersteller varchar NOT NULL,
	name varchar NOT NULL,
	state varchar NOT NULL DEFAULT 'open' CHECK (state IN ('open', 'exported', 'closed')),
	created_at timestamptz NOT NULL DEFAULT now(),
	changed_at timestamptz NOT NULL DEFAULT now(),
	PRIMARY KEY (company_code, jahr, lfdnr, hersteller)
);

CREATE TABLE IF NOT EXISTS sms (
	id bigserial PRIMARY KEY,
	receiver_number varchar NOT NULL,
	message varchar NOT NULL,
	kdnr int,
	is_customer boolean,
	sender_program varchar,
	local_host varchar,
	local_ip varchar,
	local_user varchar,
	client_uuid varchar,
	sent_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS mails (
	id bigserial PRIMARY KEY,
	client_uuid varchar,
	login_session_id int,
	notification_type varchar,
	mail_from varchar NOT NULL,
	mail_to varchar[] NOT NULL,
	mail_cc varchar[] NOT NULL,
	mail_bcc varchar[] NOT NULL,
	subject varchar NOT NULL,
	part_types varchar[] NOT NULL,
	parts text[] NOT NULL,
	sent_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS mail_attachments (
	id bigserial PRIMARY KEY,
	mail_id bigint NOT NULL REFERENCES mails,
	file_name varchar,
	content_type varchar NOT NULL,
	data bytea NOT NULL
);

INSERT INTO server_property (plugin, property_key, property_value) VALUES ('mailserver', 'sender', 'DMS-Server <dmsserver@autohaus-muster.de>'),
	('mailserver', 'recipient.ADMINISTRATOR', 'Administrator <administrator@autohaus-muster.de>'), ('mailserver', 'recipient.SUPPORT', 'Support <support@autohaus-muster.de>')
	ON CONFLICT DO NOTHING;
