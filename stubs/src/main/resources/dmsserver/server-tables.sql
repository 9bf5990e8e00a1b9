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

CREATE TABLE IF NOT EXISTS boerse_accounts (
	boerse varchar NOT NULL CHECK (boerse IN ('mobile', 'modix')),
	username varchar NOT NULL,
	password varchar NOT NULL,
	PRIMARY KEY (boerse, username)
);

CREATE TABLE IF NOT EXISTS vehicle_stock (
	fahrgestellnummer varchar PRIMARY KEY,
	company_code int NOT NULL,
	bezeichnung varchar NOT NULL
);

CREATE TABLE IF NOT EXISTS boerse_transfers (
	id bigserial PRIMARY KEY,
	boerse varchar NOT NULL,
	username varchar NOT NULL,
	company_code int NOT NULL,
	login_session_id int,
	client_uuid varchar,
	with_pictures boolean NOT NULL,
	keep_files boolean NOT NULL,
	vehicle_count int NOT NULL,
	created_at timestamptz NOT NULL DEFAULT now()
);

INSERT INTO boerse_accounts (boerse, username, password) VALUES ('mobile', 'autohaus-muster', 'mobile-2024'), ('modix', 'muster-modix', 'modix-2024')
	ON CONFLICT DO NOTHING;
INSERT INTO vehicle_stock (fahrgestellnummer, company_code, bezeichnung) VALUES ('WVWZZZ1KZAW000001', 1, 'VW Golf 1.4 TSI'),
	('WVWZZZ3CZEE000002', 1, 'VW Passat Variant 2.0 TDI'), ('VF3LCYHZPHS000003', 1, 'Peugeot 208 1.2 PureTech'), ('SJNFAAJ11U0000004', 2, 'Nissan Qashqai 1.3 DIG-T')
	ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS hyundai_recall_campaigns (
	vin varchar NOT NULL,
	campaign_number varchar NOT NULL,
	campaign_description varchar NOT NULL,
	PRIMARY KEY (vin, campaign_number)
);

INSERT INTO hyundai_recall_campaigns (vin, campaign_number, campaign_description) VALUES
	('KMHKR81AFNU104329', '21C025', 'Software-Update Batteriemanagementsystem'),
	('KMHKR81AFNU104329', '22C011', 'Prüfung der Verschraubung Lenkgetriebe'),
	('TMAH281AAJJ000123', '23C007', 'Austausch Steuergerät Airbag')
	ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS ford_fsa_campaigns (
	vin varchar NOT NULL,
	campaign_number varchar NOT NULL,
	campaign_description varchar NOT NULL,
	PRIMARY KEY (vin, campaign_number)
);

INSERT INTO ford_fsa_campaigns (vin, campaign_number, campaign_description) VALUES
	('WF0DXXWPCDFJ62586', '23S45', 'Software-Update Motorsteuergerät'),
	('WF0DXXWPCDFJ62586', '24B12', 'Prüfung der Kraftstoffleitung am Filter'),
	('WF0JXXGAHJKE54321', '22C08', 'Austausch Rückfahrkamera')
	ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS ford_fsa_order_campaigns (
	order_nr int NOT NULL,
	vin varchar NOT NULL,
	campaign_number varchar NOT NULL,
	PRIMARY KEY (order_nr, vin, campaign_number)
);

CREATE TABLE IF NOT EXISTS subaru_asp_vehicles (
	company_code int NOT NULL,
	license_plate varchar NOT NULL,
	vin varchar NOT NULL,
	manufacturer_code_number varchar NOT NULL,
	mileage_km double precision NOT NULL,
	salutation varchar NOT NULL,
	first_name varchar NOT NULL,
	last_name varchar NOT NULL,
	street_name varchar NOT NULL,
	street_number varchar NOT NULL,
	zip_code varchar NOT NULL,
	city varchar NOT NULL,
	phone varchar NOT NULL,
	email varchar NOT NULL,
	PRIMARY KEY (company_code, license_plate)
);

INSERT INTO subaru_asp_vehicles VALUES (1, 'M-SU 4711', 'JF1GT7LL5JG000001', 'F', 15748, 'MR', 'Max', 'Mustermann', 'Musterweg', '1', '80331', 'München',
	'089 1234567', 'max.mustermann@mail.example'), (1, 'M-SU 815', 'JF1SJ5LC5DG000002', 'F', 84210, 'MRS', 'Erika', 'Musterfrau', 'Hauptstraße', '12a', '80333',
	'München', '089 7654321', 'erika.musterfrau@mail.example'), (2, 'B-SU 1', 'JF1BS9LC8HG000003', 'F', 40100, 'MR', 'Hans', 'Beispiel', 'Lindenallee', '5', '10115',
	'Berlin', '030 111222', 'hans.beispiel@mail.example')
	ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS jassy_vehicles (
	fahrgestellnummer varchar PRIMARY KEY,
	company_code int NOT NULL,
	hersteller varchar NOT NULL,
	modell varchar NOT NULL,
	erstzulassung date NOT NULL,
	kilometerstand int NOT NULL
);

INSERT INTO jassy_vehicles (fahrgestellnummer, company_code, hersteller, modell, erstzulassung, kilometerstand) VALUES
	('WVWZZZAUZKW000101', 1, 'Volkswagen', 'Golf VII 1.5 TSI', DATE '2019-03-14', 48210),
	('TMBJJ7NE0L0000102', 1, 'Skoda', 'Octavia Combi 2.0 TDI', DATE '2020-07-01', 61540),
	('WAUZZZF40LA000103', 1, 'Audi', 'A4 Avant 35 TFSI', DATE '2021-02-22', 23900)
	ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS parex_parts (
	internal_brand varchar NOT NULL,
	part_number varchar NOT NULL,
	PRIMARY KEY (internal_brand, part_number)
);

INSERT INTO parex_parts (internal_brand, part_number) VALUES ('VW', 'N90091102'), ('VW', '1K0698151A'), ('AU', '8W0615301K')
	ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS hyundai_dih_properties (
	company_code int PRIMARY KEY REFERENCES companies,
	parts_master_last_sync date,
	lts_code_last_sync date,
	parts_shipment_last_sync date,
	parts_order_confirmation_last_sync date,
	vehicle_price_last_sync date,
	vehicle_order_last_sync date,
	parts_invoice_last_sync date,
	wholesales_invoice_last_sync date
);

CREATE TABLE IF NOT EXISTS hyundai_iris_exports (
	id bigserial PRIMARY KEY,
	company_code int NOT NULL REFERENCES companies,
	exported_at timestamptz NOT NULL DEFAULT now()
);

-- The values core/setConfiguration accepts: a new or changed key that matches key_pattern must match value_pattern (both whole)
CREATE TABLE IF NOT EXISTS server_property_rules (
	plugin varchar NOT NULL,
	key_pattern varchar NOT NULL,
	value_pattern varchar NOT NULL,
	message varchar NOT NULL,
	PRIMARY KEY (plugin, key_pattern)
);

INSERT INTO server_property_rules (plugin, key_pattern, value_pattern, message) VALUES
	('M015', 'company\[\d+\]\.dealer-id', '\d{5}', 'Die Händlernummer besteht aus fünf Ziffern'),
	('M035', 'company\[\d+\]\.country-code', '[A-Z]{2}', 'Der Ländercode besteht aus zwei Großbuchstaben, z.B. "DE"'),
	('M035', '(iaxd|dmsbb)\.port', '\d{1,5}', 'Der Port ist eine Zahl')
	ON CONFLICT DO NOTHING;
